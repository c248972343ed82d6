/*
 * The wire formats: SOAP replies, faults and times, the DIDL-Lite metadata, and descriptions and
 * addresses kept on the local network; and the MIME type chosen from the TV's Sink list.
 */
package com.zalrevan.app.cast.dlna

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class DlnaProtocolTest {
    /**
     * The %s receives the Body content of each reply under test.
     */
    private val envelope = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>%s</s:Body></s:Envelope>"

    @Test
    fun soapRepliesFaultsAndTimes() {
        val reply = DlnaProtocol.parseSoap(envelope.format(
            "<u:GetPositionInfoResponse xmlns:u=\"urn:x\"><RelTime>1:02:03.5</RelTime><TrackURI>a&amp;b</TrackURI></u:GetPositionInfoResponse>"))
        // The &amp; in the reply is unescaped to a plain &.
        assertEquals("a&b", reply["TrackURI"])
        // 1:02:03.5 is 3,600,000 + 120,000 + 3,000 + 500 = 3,723,500 ms.
        assertEquals(3_723_500L, DlnaProtocol.parseTime(reply["RelTime"]))
        try {
            // A Fault's UPnPError errorCode surfaces as DlnaException.upnpErrorCode instead of
            // being returned as a reply map.
            DlnaProtocol.parseSoap(envelope.format("<s:Fault><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">" +
                "<errorCode>711</errorCode></UPnPError></detail></s:Fault>"))
            fail()
        } catch (error: DlnaException) {
            assertEquals(711, error.upnpErrorCode)
        }
        // Per the DLNA time format, the fraction 1/2 adds half a second: 1,000 + 500 = 1,500 ms.
        assertEquals(1_500L, DlnaProtocol.parseTime("0:00:01.1/2"))
        // A renderer's NOT_IMPLEMENTED gives null, not an exception.
        assertNull(DlnaProtocol.parseTime("NOT_IMPLEMENTED"))
        // 3,900,999 ms is 3,900 s, or 1 h 5 min. The 999 ms are dropped, not rounded up.
        assertEquals("01:05:00", DlnaProtocol.formatTime(3_900_999))
    }

    @Test
    fun metadataAnnouncesByteSeekOnlyForVerifiedFiles() {
        // The & in the URL and in the title must both reach the XML as &amp;.
        val file = DlnaProtocol.metadata("http://10.0.0.2:8080/m/a?x=1&y=2", "Tom & Jerry", "video/mp4", false,
            DlnaResourceInfo(byteSeekVerified = true, sizeBytes = 1234))
        assertTrue(file.contains("<dc:title>Tom &amp; Jerry</dc:title>"))
        // A file with verified byte seek is announced with OP=01 and its size.
        assertTrue(file.contains("http-get:*:video/mp4:DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=017"))
        assertTrue(file.contains("size=\"1234\">http://10.0.0.2:8080/m/a?x=1&amp;y=2</res>"))
        // Live media gets OP=00 and no size attribute, even with seek verified and a size given. A
        // null MIME type still comes out as video/mp4.
        val live = DlnaProtocol.metadata("http://10.0.0.2/live", null, null, true, DlnaResourceInfo(true, 99))
        assertTrue(live.contains("http-get:*:video/mp4:DLNA.ORG_OP=00;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=0D7"))
        assertTrue(!live.contains("size="))
    }

    @Test
    fun descriptionsAndAddressesStayOnTheLocalNetwork() {
        // The two %s fill the URLBase and the ConnectionManager controlURL.
        val xml = "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><URLBase>%s</URLBase><device><friendlyName>TV</friendlyName>" +
            "<UDN>uuid:tv</UDN><serviceList><service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>" +
            "<controlURL>/avt</controlURL></service><service><serviceType>urn:schemas-upnp-org:service:ConnectionManager:1" +
            "</serviceType><controlURL>%s</controlURL></service></serviceList></device></root>"
        val device = DlnaProtocol.description(xml.format("http://192.168.1.20:9000/", "cm"), "http://192.168.1.20:9000/d.xml", "")!!
        assertEquals("uuid:tv", device.id)
        assertEquals("http://192.168.1.20:9000/avt", device.controlUrl)
        assertEquals("http://192.168.1.20:9000/cm" to "urn:schemas-upnp-org:service:ConnectionManager:1",
            DlnaProtocol.connectionManagerEndpoint(device))
        // A ConnectionManager on another host is dropped; a URLBase elsewhere is ignored.
        val moved = DlnaProtocol.description(xml.format("http://192.168.1.99/", "http://192.168.1.99/cm"),
            "http://192.168.1.20:9000/d.xml", "uuid:tv")!!
        // /avt resolves against the description's own host, not the URLBase on .99.
        assertEquals("http://192.168.1.20:9000/avt", moved.controlUrl)
        // The absolute ConnectionManager URL on .99 leaves the description host, so no endpoint is
        // returned.
        assertNull(DlnaProtocol.connectionManagerEndpoint(moved))
        // With no URLBase, a description fetched from a public address gives no device.
        assertNull(DlnaProtocol.description(xml.format("", "cm"), "http://203.0.113.5/d.xml", "uuid:tv"))
        assertTrue(DlnaProtocol.isPrivateIpv4("172.31.0.1") && !DlnaProtocol.isPrivateIpv4("172.32.0.1"))
        try {
            // A control URL on a public address is refused, even for an otherwise valid device.
            DlnaProtocol.validateDevice(device.copy(controlUrl = "http://8.8.8.8/avt"))
            fail()
        } catch (expected: DlnaException) {
        }
        // The Sink list lacks the source type, so the result is the HLS type the list does offer.
        assertEquals("video/x-mpegurl",
            DlnaMimeNegotiation.choose("application/vnd.apple.mpegurl", "http-get:*:video/mp4:*,http-get:*:video/x-mpegurl:*"))
    }
}
