/*
 * Adds protocol version 7 calls to XmdsV6Client: a display registration that carries the XMR and
 * licence fields, weather and widget data lookups, and chunked dependency downloads. Each method
 * writes a SOAP envelope by string concatenation. It takes the server key from the inherited
 * serverKey field and the hardware key from DeviceIdentity. It then passes the envelope, a method
 * name and a result element name to the inherited request method. Fault reporting comes from
 * XmdsV6Client, whose envelope leaves out the version element because getVersion here returns 7.
 */
package xmds.versions;

import text.XmlTextBuilder;

import android.util.Base64;

import com.google.common.xml.XmlEscapers;

import uk.org.xibo.xmds.DeviceIdentity;

public final class XmdsV7Client extends XmdsV6Client {
   public XmdsV7Client(String address, int code, String key) {
      super(address, code, key);
   }

   /**
    * Final, so inherited code that calls this.getVersion(), such as reportFaults, also sees 7.
    */
   @Override
   public final int getVersion() {
      return 7;
   }

   @Override
   public final String registerDisplay(String clientVersion, int clientCode, String macAddress, String xmrChannel, String xmrPubKey, String licenceResult) throws Exception {
      String version = this.getVersion() + "";
      // Only the display name passes through the XML content escaper. clientVersion, macAddress,
      // xmrChannel, xmrPubKey and licenceResult are inserted exactly as given, and clientCode is
      // written in decimal.
      String envelope = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:RegisterDisplay>\n      <version xsi:type=\"xsd:string\">" + version + "</version>\n      <serverKey xsi:type=\"xsd:string\">" + this.serverKey + "</serverKey>\n      <hardwareKey xsi:type=\"xsd:string\">" + DeviceIdentity.hardwareKey + "</hardwareKey>\n      <displayName xsi:type=\"xsd:string\">" + XmlEscapers.xmlContentEscaper().escape(DeviceIdentity.displayName) + "</displayName>\n      <clientType xsi:type=\"xsd:string\">android</clientType>\n      <clientVersion xsi:type=\"xsd:string\">" + clientVersion + "</clientVersion>\n      <clientCode xsi:type=\"xsd:int\">" + clientCode + "</clientCode>\n      <operatingSystem xsi:type=\"xsd:string\">" + XmdsV3Protocol.getOperatingSystem() + "</operatingSystem>\n      <macAddress xsi:type=\"xsd:string\">" + macAddress + "</macAddress>\n      <xmrChannel xsi:type=\"xsd:string\">" + xmrChannel + "</xmrChannel>\n      <xmrPubKey xsi:type=\"xsd:string\">" + xmrPubKey + "</xmrPubKey>\n      <licenceResult xsi:type=\"xsd:string\">" + licenceResult + "</licenceResult>\n    </tns:RegisterDisplay>\n  </soap:Body>\n</soap:Envelope>";
      // The string returned for the ActivationMessage element goes back to the caller unchanged.
      return this.request("registerDisplay", envelope, "ActivationMessage");
   }

   @Override
   public final String getWeather() throws Exception {
      // Sends only the two keys and no version element. The text returned for the data element is
      // passed back unchanged.
      StringBuilder builder = new StringBuilder("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:GetWeather>\n      <serverKey xsi:type=\"xsd:string\">").append(this.serverKey).append("</serverKey>\n      <hardwareKey xsi:type=\"xsd:string\">");
      String hardwareKey = DeviceIdentity.hardwareKey;
      // appendAll receives the builder, the hardware key and the closing tags, and its result is
      // sent as the whole envelope.
      String envelope = XmlTextBuilder.appendAll(builder, hardwareKey, "</hardwareKey>\n    </tns:GetWeather>\n  </soap:Body>\n</soap:Envelope>");
      String method = "getWeather";
      return this.request(method, envelope, "data");
   }

   @Override
   public final String getData(int widgetId) throws Exception {
      // widgetId is written in decimal, so 42 gives <widgetId xsi:type="xsd:int">42</widgetId>.
      String envelope = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:GetData>\n      <serverKey xsi:type=\"xsd:string\">" + this.serverKey + "</serverKey>\n      <hardwareKey xsi:type=\"xsd:string\">" + DeviceIdentity.hardwareKey + "</hardwareKey>\n      <widgetId xsi:type=\"xsd:int\">" + widgetId + "</widgetId>\n    </tns:GetData>\n  </soap:Body>\n</soap:Envelope>";
      return this.request("getData", envelope, "data");
   }

   @Override
   public final byte[] getDependency(String fileType, String id, long chunkOffset, long chunkSize) throws Exception {
      // Unlike getWeather and getData, this envelope carries a version element (7 here).
      // chunkOffset and chunkSize are longs printed in decimal into xsd:int elements, so a value
      // such as 3000000000 is written with all its digits.
      String envelope = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:GetDependency>\n      <version xsi:type=\"xsd:string\">" + this.getVersion() + "</version>\n      <serverKey xsi:type=\"xsd:string\">" + this.serverKey + "</serverKey>\n      <hardwareKey xsi:type=\"xsd:string\">" + DeviceIdentity.hardwareKey + "</hardwareKey>\n      <fileType xsi:type=\"xsd:string\">" + fileType + "</fileType>\n      <id xsi:type=\"xsd:string\">" + id + "</id>\n      <chunkOffset xsi:type=\"xsd:int\">" + chunkOffset + "</chunkOffset>\n      <chunkSize xsi:type=\"xsd:int\">" + chunkSize + "</chunkSize>\n    </tns:GetDependency>\n  </soap:Body>\n</soap:Envelope>";
      String method = "getDependency";
      // Base64.decode with flag 0 (DEFAULT) turns the file element's text into bytes, and it
      // throws IllegalArgumentException when that text is not valid Base64.
      return Base64.decode(this.request(method, envelope, "file"), 0);
   }
}
