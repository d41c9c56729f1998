/*
 * Builds the ReportFaults SOAP envelope for protocol version 6 and sends it through the inherited
 * request method. The server key comes from the inherited serverKey field and the hardware key
 * from DeviceIdentity, and XmdsV7Client inherits this method unchanged.
 */
package xmds.versions;

import com.google.common.xml.XmlEscapers;

import uk.org.xibo.xmds.DeviceIdentity;

public class XmdsV6Client extends XmdsProtocol {
   public XmdsV6Client(String address, int code, String key) {
      super(address, code, key);
   }

   @Override
   public int getVersion() {
      return 6;
   }

   @Override
   public final boolean reportFaults(String faults) throws Exception {
      // The version element is added only when getVersion() returns 3, so it is left out both here
      // (6) and in XmdsV7Client (7).
      StringBuilder builder = new StringBuilder("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:ReportFaults>\n").append(this.getVersion() == 3 ? "      <version xsi:type=\"xsd:string\">" + this.getVersion() + "</version>\n" : "").append("      <serverKey xsi:type=\"xsd:string\">").append(this.serverKey).append("</serverKey>\n      <hardwareKey xsi:type=\"xsd:string\">");
      String hardwareKey = DeviceIdentity.hardwareKey;
      // The fault text is XML-escaped, so free text such as "a<b" cannot change the envelope's
      // structure.
      StringBuilder complete = builder.append(hardwareKey).append("</hardwareKey>\n      <fault xsi:type=\"xsd:string\">").append(XmlEscapers.xmlContentEscaper().escape(faults)).append("</fault>\n    </tns:ReportFaults>\n  </soap:Body>\n</soap:Envelope>");
      String method = "reportFaults";
      String envelope = complete.toString();
      // Success is true only when the returned string equals "true" ignoring case: "TRUE" gives
      // true and "1" gives false.
      return this.request(method, envelope, "success").equalsIgnoreCase("true");
   }
}
