/*
 * Checks the versioned XMDS SOAP clients against a MockWebServer that plays the CMS. Each test
 * stores a version in default shared preferences and lets CompatHelper.createMonitor build the
 * client. It queues a canned envelope with reply, makes one call, and reads the request with sent
 * to see which fields that version writes. Replies are used in queue order, so each reply is
 * enqueued before its call and each sent is taken after it. unavailable turns a call into its
 * exception message to check the "Not available in vN" refusals.
 */
package xmds.versions;

import static org.junit.Assert.*;

import android.content.Context;
import android.preference.PreferenceManager;

import devicecompat.CompatHelper;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import uk.org.xibo.xmds.DeviceIdentity;
import uk.org.xibo.xmds.XmdsConfig;

@RunWith(RobolectricTestRunner.class)
public class XmdsClientsTest {
   private final Context context = RuntimeEnvironment.getApplication();
   private final MockWebServer server = new MockWebServer();

   @Before
   public void setUp() throws Exception {
      // Static fields outlive a test, so platformHelper and DeviceIdentity are set again before
      // each test, and cmsAddress points the clients at this test's mock server.
      CompatHelper.platformHelper = null;
      server.start();
      DeviceIdentity.cmsAddress = server.url("/xmds.php").toString();
      DeviceIdentity.cmsKey = "key";
      DeviceIdentity.hardwareKey = "hw";
      DeviceIdentity.displayName = "Hall";
   }

   @After
   public void tearDown() throws Exception {
      server.shutdown();
   }

   private XmdsV3Protocol monitor(int version) {
      // Callers of this queue no answer to ?what, so their first sent() only sees the method call
      // if createMonitor uses the stored version without asking the CMS.
      PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(XmdsConfig.VERSION_KEY, version).commit();
      return CompatHelper.createMonitor(context);
   }

   private void reply(String element, String text) {
      // The answer sits in a wrapper named r, so the clients must find it by the element name
      // alone.
      server.enqueue(new MockResponse().setBody("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><r><" + element + ">" + text + "</" + element + "></r></S:Body></S:Envelope>"));
   }

   private String sent() throws Exception {
      return server.takeRequest().getBody().readUtf8();
   }

   /**
    * Gives the message of whatever the call throws, or "no exception", so refusals compare as
    * plain strings.
    */
   private static String unavailable(ThrowingCall call) {
      try {
         call.run();
         return "no exception";
      } catch (Exception e) {
         return e.getMessage();
      }
   }

   interface ThrowingCall {
      void run() throws Exception;
   }

   @Test
   public void registerDisplayAndGetFileSpeakEachVersion() throws Exception {
      // The name holds &, < and >, so each version must send it escaped as &amp;, &lt; and &gt;.
      DeviceIdentity.displayName = "Hall & <1>";
      for (int v = 3; v <= 7; v++) {
         XmdsV3Protocol client = monitor(v);
         assertEquals(v, client.getVersion());
         reply("ActivationMessage", "Display Hall is active");
         assertEquals("Display Hall is active", client.registerDisplay("4.0", 400, "00:11", "chan", "pub", "ok"));
         String body = sent();
         assertTrue(body, body.contains(">" + v + "</version>") && body.contains(">Hall &amp; &lt;1&gt;</displayName>") && body.contains(">key</serverKey>"));
         // Comparing booleans checks both ways: v4 and later must send macAddress, clientCode and
         // the "Android " text, while v3 must not send all three.
         assertEquals(v > 3, body.contains(">00:11</macAddress>") && body.contains(">400</clientCode>") && body.contains("Android "));
         assertEquals(v == 7, body.contains(">chan</xmrChannel>") && body.contains(">ok</licenceResult>"));
         reply("file", "aGVsbG8=");
         // aGVsbG8= is the base64 of "hello", so getFile must decode the file element's text into
         // bytes.
         assertEquals("hello", new String(client.getFile("12", "media", 5, 5)));
         body = sent();
         // v3 names the file by filePath, later versions by fileId.
         assertTrue(body, body.contains(v > 3 ? ">12</fileId>" : ">12</filePath>") && body.contains(">5</chunkOffset>"));
      }
   }

   @Test
   public void reportsAnswerTrueFromVersionFourOn() throws Exception {
      // No reply is queued here; v3 must throw its refusal for status and screenshot calls.
      assertEquals("Not available in v3", unavailable(() -> monitor(3).notifyStatus("x")));
      assertEquals("Not available in v3", unavailable(() -> monitor(3).submitScreenshot(new byte[1])));
      for (int v = 4; v <= 7; v++) {
         XmdsV3Protocol client = monitor(v);
         reply("success", "true");
         assertTrue(client.submitScreenshot(new byte[] {1, 2, 3}));
         // AQID is the base64 of bytes 1, 2, 3, so the screenshot is sent as base64 text.
         assertTrue(sent().contains(">AQID"));
         // "TRUE" must also count as success, so the success text is read without regard to case.
         reply("success", "TRUE");
         assertTrue(client.notifyStatus("a<b & c"));
         assertTrue(sent().contains(">a&lt;b &amp; c</status>"));
         // reportFaults exists only from v6; for v4 and v5 the loop checks the refusal and skips
         // the rest.
         if (v < 6) {
            assertEquals("Not available in v" + v, unavailable(() -> client.reportFaults("f")));
            continue;
         }
         reply("success", "true");
         assertTrue(client.reportFaults("<fault/>"));
         String body = sent();
         // The faults go as escaped XML text, and this request carries no version element.
         assertTrue(body, body.contains(">&lt;fault/&gt;</fault>") && !body.contains("</version>"));
      }
   }

   @Test
   public void dataWeatherAndDependencyOnlyOnVersionSeven() throws Exception {
      // v3 to v6 refuse all three of these calls with the same per-version message.
      for (int v = 3; v <= 6; v++) {
         XmdsV3Protocol client = monitor(v);
         String missing = "Not available in v" + v;
         assertEquals(missing, unavailable(() -> client.getData(1)));
         assertEquals(missing, unavailable(client::getWeather));
         assertEquals(missing, unavailable(() -> client.getDependency("bundle", "a.js", 0, 2)));
      }
      XmdsV3Protocol client = monitor(7);
      reply("data", "{\"w\":42}");
      // getData returns the data element's text unchanged and sends the widget id it was given.
      assertEquals("{\"w\":42}", client.getData(42));
      assertTrue(sent().contains(">42</widgetId>"));
      reply("data", "sunny");
      assertEquals("sunny", client.getWeather());
      assertTrue(sent().contains("<tns:GetWeather>"));
      reply("file", "aGk=");
      // aGk= decodes to the two bytes of "hi", matching the chunk size of 2 that must appear in
      // the request.
      assertEquals("hi", new String(client.getDependency("bundle", "a.js", 0, 2)));
      assertTrue(sent().contains(">2</chunkSize>"));
   }

   @Test
   public void faultsAndHttpErrorsThrow() {
      XmdsV3Protocol client = monitor(7);
      // A SOAP Fault in a 500 reply surfaces as its faultstring alone. A non-SOAP error body gives
      // a message naming the HTTP status. A reply without the data element gets a named error.
      server.enqueue(new MockResponse().setResponseCode(500).setBody("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><S:Fault><faultcode>S:Sender</faultcode><faultstring>Bad key</faultstring></S:Fault></S:Body></S:Envelope>"));
      assertEquals("Bad key", unavailable(client::getWeather));
      server.enqueue(new MockResponse().setResponseCode(503).setBody("down"));
      assertTrue(unavailable(client::getWeather).contains("HTTP 503"));
      reply("other", "x");
      assertEquals("getWeather reply has no data", unavailable(client::getWeather));
   }

   @Test
   public void versionIsAskedOfTheCms() throws Exception {
      // No version is stored in this test, so createMonitor fetches ?what first; the trailing
      // newline in "7\n" must be ignored, and the result is stored as the version.
      server.enqueue(new MockResponse().setBody("7\n"));
      assertTrue(CompatHelper.createMonitor(context) instanceof XmdsV7Client);
      assertEquals("/xmds.php?what", server.takeRequest().getPath());
      assertEquals(7, XmdsConfig.getXmdsVersion(context, false));
      String address = server.url("/other.php").toString();
      // Each pair is the CMS's answer and the expected client version: 3, 4 and 5 map to
      // themselves, while a CMS answering 7 gives a v6 client here, and the "XMDS " prefix must be
      // tolerated.
      int[][] picks = {{3, 3}, {4, 4}, {5, 5}, {7, 6}};
      for (int[] pick : picks) {
         server.enqueue(new MockResponse().setBody("XMDS " + pick[0]));
         XmdsV3Protocol client = CompatHelper.createMonitorFor(context, address, "k2");
         assertEquals(pick[1], client.getVersion());
         assertEquals("k2", client.serverKey);
         assertEquals("/other.php?what", server.takeRequest().getPath());
      }
      // Building clients for another address does not overwrite the stored version.
      assertEquals(7, XmdsConfig.getXmdsVersion(context, false));
      server.enqueue(new MockResponse().setResponseCode(404));
      // A 404 makes fetchXmdsVersion return -1, and even with its last argument true the stored 7
      // stays.
      assertEquals(-1, XmdsV3Protocol.fetchXmdsVersion(context, address + "?what", true));
      assertEquals(7, XmdsConfig.getXmdsVersion(context, false));
   }
}
