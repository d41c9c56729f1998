/*
 * Subclasses supply the version number and one method per XMDS call, and all of them share one
 * HTTP path. request posts a SOAP body to the stored address through HttpClients.sharedClient,
 * turns a SOAP Fault into an exception and returns the text of a single named element.
 * fetchXmdsVersion is a static GET helper that takes the first number in the reply and can store
 * it under XmdsConfig.VERSION_KEY. XmdsConfig.getXmdsVersion reads that key first and calls this
 * helper only when no value is stored yet.
 */
package xmds.versions;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import uk.org.xibo.log.Log;
import uk.org.xibo.xmds.HttpClients;
import uk.org.xibo.xmds.XmdsConfig;

/**
 * Base of the XMDS clients: each version builds its own SOAP envelopes and sends them through
 * request to the CMS address.
 */
public abstract class XmdsV3Protocol {
   private static final Log log = Log.withTag("XmdsV3Protocol");
   private static final MediaType SOAP = MediaType.get("text/xml; charset=utf-8");

   /**
    * The endpoint that every request call posts to.
    */
   public final String address;
   /**
    * The key given at construction; request itself never reads it.
    */
   public final String serverKey;

   public XmdsV3Protocol(String address, String key) {
      this.address = address;
      this.serverKey = key;
   }

   public abstract int getVersion();

   public abstract String registerDisplay(String clientVersion, int clientCode, String macAddress, String xmrChannel, String xmrPubKey, String licenceResult) throws Exception;

   public abstract byte[] getFile(String file, String fileType, long chunkOffset, long chunkSize) throws Exception;

   public abstract String getData(int widgetId) throws Exception;

   public abstract String getWeather() throws Exception;

   public abstract boolean submitScreenshot(byte[] screenshot) throws Exception;

   public abstract byte[] getDependency(String fileType, String id, long chunkOffset, long chunkSize) throws Exception;

   public abstract boolean notifyStatus(String status) throws Exception;

   public abstract boolean reportFaults(String faults) throws Exception;

   /**
    * Posts the envelope and answers the text of the reply's first resultElement; a SOAP Fault
    * throws its faultstring, any other HTTP error its status.
    */
   protected final String request(String method, String envelope, String resultElement) throws Exception {
      // For a method such as registerDisplay the header becomes urn:xmds#registerDisplay, and the
      // envelope is sent as UTF-8 text/xml.
      Request call = new Request.Builder().url(this.address).header("SOAPAction", "urn:xmds#" + method).post(RequestBody.create(envelope, SOAP)).build();
      try (Response response = HttpClients.sharedClient.newCall(call).execute()) {
         // The body is read before the status is checked, because a SOAP Fault can arrive with an
         // HTTP error status; an error reply whose body contains faultstring is parsed so that its
         // fault text becomes the exception message.
         String body = response.body().string();
         if (!response.isSuccessful() && !body.contains("faultstring")) {
            throw new Exception(method + " failed: HTTP " + response.code() + " " + response.message());
         }
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         // Namespace awareness lets the "*" lookups below match faultstring and the result element
         // whatever prefix the reply uses.
         factory.setNamespaceAware(true);
         Document reply = factory.newDocumentBuilder().parse(new InputSource(new StringReader(body)));
         // Faults are checked before the result, so a fault in a 200 reply still throws.
         NodeList fault = reply.getElementsByTagNameNS("*", "faultstring");
         if (fault.getLength() > 0) {
            throw new Exception(fault.item(0).getTextContent());
         }
         NodeList result = reply.getElementsByTagNameNS("*", resultElement);
         if (result.getLength() == 0) {
            throw new Exception(method + " reply has no " + resultElement);
         }
         // Only the first match counts, and its text content includes the text of any child
         // elements.
         return result.item(0).getTextContent();
      }
   }

   public static String getOperatingSystem() {
      // For example "Android 9 (API 28)", built from the release string and the SDK level.
      return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
   }

   /**
    * Asks url which XMDS version the CMS speaks, stored as the configured one when store is set;
    * -1 when it cannot be had.
    */
   public static int fetchXmdsVersion(Context context, String url, boolean store) {
      try (Response response = HttpClients.sharedClient.newCall(new Request.Builder().url(url).build()).execute()) {
         // The first run of digits anywhere in the body is taken, so "<version>5</version>" gives
         // 5; digits that appear earlier in the body would be taken instead.
         Matcher number = Pattern.compile("\\d+").matcher(response.body().string());
         if (!response.isSuccessful() || !number.find()) {
            throw new Exception("HTTP " + response.code() + " without a version");
         }
         int version = Integer.parseInt(number.group());
         if (store) {
            // apply stores the value without waiting for the disk write.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(XmdsConfig.VERSION_KEY, version).apply();
         }
         return version;
      } catch (Exception e) {
         log.error("Could not fetch the XMDS version from %s: %s", url, e.getMessage());
         return -1;
      }
   }
}
