/*
 * Speaks protocol version 4 or 3 over SOAP, and the variant field picks which: 0 gives version 4
 * and any other value gives version 3. Each overridden call switches on variant. It builds the
 * envelope for that version from the inherited serverKey, DeviceIdentity.hardwareKey and the
 * call's arguments, then sends it through the inherited request method. Screenshot upload and
 * status notification work only for variant 0. Fault reporting, widget data, weather and
 * dependency calls throw in both variants without sending anything.
 */
package xmds.versions;

import text.XmlTextBuilder;

import android.util.Base64;

import com.google.common.xml.XmlEscapers;

import uk.org.xibo.xmds.DeviceIdentity;

public class XmdsVersionedClient extends XmdsV3Protocol {
   // 0 speaks protocol v4, any other value v3
   public final int variant;

   /**
    * Unlike XmdsV6Client, no integer code is passed to the superclass. variant is final, so the
    * version a client speaks is fixed once it is constructed.
    */
   public XmdsVersionedClient(String address, int variant, String key) {
      super(address, key);
      this.variant = variant;
   }

   /**
    * Also feeds the version element of the v4 envelopes and the v4 error messages. Variant 0
    * yields 4 and variant 5 yields 3.
    */
   @Override
   public int getVersion() {
      switch (this.variant) {
         case 0:
            return 4;
         default:
            return 3;
      }
   }

   /**
    * Never sends anything. Variant 0 throws "Not available in v4", built from getVersion, and any
    * other variant throws the fixed v3 text.
    */
   @Override
   public boolean reportFaults(String faults) throws Exception {
      switch (this.variant) {
         case 0:
            throw new Exception("Not available in v" + this.getVersion());
         default:
            throw new Exception("Not available in v3");
      }
   }

   /**
    * clientVersion, clientCode, macAddress and the operating system go out only in the v4
    * envelope, and xmrChannel, xmrPubKey and licenceResult are ignored in both branches. In either
    * branch only the display name is XML-escaped, and the ActivationMessage result is returned as
    * is.
    */
   @Override
   public String registerDisplay(String clientVersion, int clientCode, String macAddress, String xmrChannel, String xmrPubKey, String licenceResult) throws Exception {
      switch (this.variant) {
         case 0:
            String version = this.getVersion() + "";
            String envelope = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:RegisterDisplay>\n      <version xsi:type=\"xsd:string\">" + version + "</version>\n      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n      <hardwareKey xsi:type=\"xsd:string\">" + DeviceIdentity.hardwareKey + "</hardwareKey>\n      <displayName xsi:type=\"xsd:string\">" + XmlEscapers.xmlContentEscaper().escape(DeviceIdentity.displayName) + "</displayName>\n      <clientType xsi:type=\"xsd:string\">android</clientType>\n      <clientVersion xsi:type=\"xsd:string\">" + clientVersion + "</clientVersion>\n      <clientCode xsi:type=\"xsd:int\">" + clientCode + "</clientCode>\n      <operatingSystem xsi:type=\"xsd:string\">" + getOperatingSystem() + "</operatingSystem>\n      <macAddress xsi:type=\"xsd:string\">" + macAddress + "</macAddress>\n    </tns:RegisterDisplay>\n  </soap:Body>\n</soap:Envelope>";
            return this.request("registerDisplay", envelope, "ActivationMessage");
         default:
            // The v3 envelope hard-codes version 3 and sends just the keys, the display name and
            // the client type, so every other argument is dropped here.
            StringBuilder builder = new StringBuilder("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:RegisterDisplay>\n      <version xsi:type=\"xsd:string\">3</version>\n      <serverKey xsi:type=\"xsd:string\">").append(this.serverKey);
            String hardwareKey = DeviceIdentity.hardwareKey;
            String registration = XmlTextBuilder.appendAll(builder.append("</serverKey>\n      <hardwareKey xsi:type=\"xsd:string\">").append(hardwareKey).append("</hardwareKey>\n      <displayName xsi:type=\"xsd:string\">"), XmlEscapers.xmlContentEscaper().escape(DeviceIdentity.displayName), "</displayName>\n      <clientType xsi:type=\"xsd:string\">android</clientType>\n    </tns:RegisterDisplay>\n  </soap:Body>\n</soap:Envelope>");
            return this.request("registerDisplay", registration, "ActivationMessage");
      }
   }

   /**
    * Fetches one chunk of a file and Base64-decodes the file element of the reply into bytes. v4
    * sends the file argument as an xsd:int fileId, while v3 sends it as a filePath string.
    */
   @Override
   public final byte[] getFile(String file, String fileType, long chunkOffset, long chunkSize) throws Exception {
      switch (this.variant) {
         case 0:
            String version = this.getVersion() + "";
            // In both branches the size goes in an element spelled chuckSize, and that exact name
            // is what the server receives. Offset and size are longs printed in decimal, so offset
            // 4096 and size 1024 appear as 4096 and 1024.
            String envelope = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:GetFile>\n      <version xsi:type=\"xsd:string\">" + version + "</version>\n      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n      <hardwareKey xsi:type=\"xsd:string\">" + DeviceIdentity.hardwareKey + "</hardwareKey>\n      <fileId xsi:type=\"xsd:int\">" + file + "</fileId>\n      <fileType xsi:type=\"xsd:string\">" + fileType + "</fileType>\n      <chunkOffset xsi:type=\"xsd:int\">" + chunkOffset + "</chunkOffset>\n      <chuckSize xsi:type=\"xsd:int\">" + chunkSize + "</chuckSize>\n    </tns:GetFile>\n  </soap:Body>\n</soap:Envelope>";
            return Base64.decode(this.request("getFile", envelope, "file"), 0);
         default:
            // Built on one StringBuilder. Each append returns the same builder, so withFile,
            // withOffset and complete all refer to one buffer that grows in place.
            StringBuilder builder = new StringBuilder("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:GetFile>\n      <version xsi:type=\"xsd:string\">3</version>\n      <serverKey xsi:type=\"xsd:string\">").append(this.serverKey).append("</serverKey>\n      <hardwareKey xsi:type=\"xsd:string\">");
            String hardwareKey = DeviceIdentity.hardwareKey;
            StringBuilder withFile = builder.append(hardwareKey).append("</hardwareKey>\n      <filePath xsi:type=\"xsd:string\">").append(file).append("</filePath>\n      <fileType xsi:type=\"xsd:string\">").append(fileType).append("</fileType>\n      <chunkOffset xsi:type=\"xsd:int\">");
            String offset = Long.toString(chunkOffset);
            StringBuilder withOffset = withFile.append(offset).append("</chunkOffset>\n      <chuckSize xsi:type=\"xsd:int\">");
            String size = Long.toString(chunkSize);
            StringBuilder complete = withOffset.append(size).append("</chuckSize>\n    </tns:GetFile>\n  </soap:Body>\n</soap:Envelope>");
            // Base64.decode with flag 0 throws IllegalArgumentException when the returned text is
            // not valid Base64.
            return Base64.decode(this.request("getFile", complete.toString(), "file"), 0);
      }
   }

   /**
    * Offered by neither version: variant 0 names v4 in its message and any other value names v3.
    */
   @Override
   public String getData(int widgetId) throws Exception {
      switch (this.variant) {
         case 0:
            throw new Exception("Not available in v" + this.getVersion());
         default:
            throw new Exception("Not available in v3");
      }
   }

   /**
    * Always throws, like getData; the message names v4 for variant 0 and v3 otherwise.
    */
   @Override
   public String getWeather() throws Exception {
      switch (this.variant) {
         case 0:
            throw new Exception("Not available in v" + this.getVersion());
         default:
            throw new Exception("Not available in v3");
      }
   }

   /**
    * Only variant 0 uploads. The screenshot is Base64-encoded with flag 0 (DEFAULT), which breaks
    * the text into lines of 76 characters, and is placed in an xsd:base64Binary element. The
    * result counts as success only when it equals "true" ignoring case. Other variants throw
    * before encoding, so the array is never read there.
    */
   @Override
   public final boolean submitScreenshot(byte[] screenshot) throws Exception {
      switch (this.variant) {
         case 0:
            String encoded = Base64.encodeToString(screenshot, 0);
            String envelope = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:SubmitScreenShot>\n      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n      <hardwareKey xsi:type=\"xsd:string\">" + DeviceIdentity.hardwareKey + "</hardwareKey>\n      <screenShot xsi:type=\"xsd:base64Binary\">" + encoded + "</screenShot>\n    </tns:SubmitScreenShot>\n  </soap:Body>\n</soap:Envelope>";
            return this.request("submitScreenshot", envelope, "success").equalsIgnoreCase("true");
         default:
            throw new Exception("Not available in v3");
      }
   }

   /**
    * Throws for both variants, with v4 in the message for variant 0 and v3 otherwise.
    */
   @Override
   public byte[] getDependency(String fileType, String id, long chunkOffset, long chunkSize) throws Exception {
      switch (this.variant) {
         case 0:
            throw new Exception("Not available in v" + this.getVersion());
         default:
            throw new Exception("Not available in v3");
      }
   }

   /**
    * Variant 0 sends the escaped status with the two keys and reports success only when the reply
    * equals "true" ignoring case. Other variants throw without building an envelope.
    */
   @Override
   public final boolean notifyStatus(String status) throws Exception {
      switch (this.variant) {
         case 0:
            // Status is free text, so &, < and > are escaped to keep the envelope well formed,
            // e.g. "a<b" becomes "a&lt;b".
            String escaped = XmlEscapers.xmlContentEscaper().escape(status);
            String envelope = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:NotifyStatus>\n      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n      <hardwareKey xsi:type=\"xsd:string\">" + DeviceIdentity.hardwareKey + "</hardwareKey>\n      <status xsi:type=\"xsd:string\">" + escaped + "</status>\n    </tns:NotifyStatus>\n  </soap:Body>\n</soap:Envelope>";
            return this.request("notifyStatus", envelope, "success").equalsIgnoreCase("true");
         default:
            throw new Exception("Not available in v3");
      }
   }
}
