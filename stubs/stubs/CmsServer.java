// Stand-in for the CMS's XMDS SOAP endpoint, for the display's XMDS clients to talk to.
// Start: mvn -q exec:java -Dexec.mainClass=stubs.CmsServer -Dexec.args="PORT VERSION FOLDER [KEY]"
// It listens on 127.0.0.1:PORT; "?what" answers VERSION; GetFile and GetDependency serve chunks
// of the files in FOLDER; envelopes with a server key other than KEY (default "cmskey") get a
// SOAP Fault. Point DeviceIdentity.cmsAddress at http://127.0.0.1:PORT/xmds.php.
package stubs;

import com.google.common.xml.XmlEscapers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class CmsServer {
   public static void main(String[] args) throws Exception {
      int port = Integer.parseInt(args[0]);
      String version = args[1];
      File folder = new File(args[2]);
      String key = args.length > 3 ? args[3] : "cmskey";
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.createContext("/", exchange -> {
         try {
            if ("what".equals(exchange.getRequestURI().getQuery())) {
               send(exchange, 200, "text/plain", version);
            } else {
               answer(exchange, key, folder);
            }
         } catch (Exception e) {
            send(exchange, 500, "text/xml", envelope("<soap:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>" + XmlEscapers.xmlContentEscaper().escape(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault>"));
         }
      });
      server.start();
      System.out.println("CMS stand-in speaking XMDS v" + version + " on http://127.0.0.1:" + port + "/xmds.php");
      Thread.currentThread().join();
   }

   private static void answer(HttpExchange exchange, String key, File folder) throws Exception {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      Element body = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody()).getElementsByTagNameNS("*", "Body").item(0);
      Element call = firstElement(body.getFirstChild());
      String method = call.getLocalName();
      Map<String, String> fields = new LinkedHashMap<>();
      for (Element field = firstElement(call.getFirstChild()); field != null; field = firstElement(field.getNextSibling())) {
         fields.put(field.getLocalName(), field.getTextContent());
      }
      // Only the server key is checked here; the CMS also checks the display's hardware key on
      // most calls.
      if (!key.equals(fields.get("serverKey"))) {
         throw new Exception("The Server key you entered does not match with the server key at this address");
      }
      String element;
      String text;
      switch (method) {
         case "RegisterDisplay":
            element = "ActivationMessage";
            // The CMS answers RegisterDisplay with an XML display document carrying settings,
            // while here the ActivationMessage holds only this sentence.
            text = "Display " + fields.get("displayName") + " is active and ready to start.";
            break;
         case "GetFile":
         case "GetDependency":
            element = "file";
            String name = fields.containsKey("id") ? fields.get("id") : fields.containsKey("fileId") ? fields.get("fileId") : fields.get("filePath");
            long size = Long.parseLong(fields.containsKey("chunkSize") ? fields.get("chunkSize") : fields.get("chuckSize"));
            // Any file in the folder is served by its base name, whereas the CMS serves only files
            // it lists as required for that display.
            try (RandomAccessFile file = new RandomAccessFile(new File(folder, new File(name).getName()), "r")) {
               file.seek(Long.parseLong(fields.get("chunkOffset")));
               byte[] chunk = new byte[(int) Math.max(0, Math.min(size, file.length() - file.getFilePointer()))];
               file.readFully(chunk);
               text = Base64.getEncoder().encodeToString(chunk);
            }
            break;
         case "SubmitScreenShot":
         case "NotifyStatus":
         case "ReportFaults":
            System.out.println(method + " from " + fields.get("hardwareKey") + ": " + fields);
            element = "success";
            text = "true";
            break;
         case "GetData":
         case "GetWeather":
            element = "data";
            // GetData and GetWeather here echo the request fields as JSON, not the widget or
            // weather data the CMS returns.
            StringBuilder json = new StringBuilder("{\"method\":\"" + method + "\"");
            fields.forEach((field, value) -> {
               if (!field.equals("serverKey")) {
                  json.append(",\"").append(field).append("\":\"").append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
               }
            });
            text = json.append('}').toString();
            break;
         default:
            throw new Exception("Unknown method " + method);
      }
      send(exchange, 200, "text/xml", envelope("<tns:" + method + "Response><" + element + " xsi:type=\"xsd:string\">" + XmlEscapers.xmlContentEscaper().escape(text) + "</" + element + "></tns:" + method + "Response>"));
   }

   private static Element firstElement(Node node) {
      while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
         node = node.getNextSibling();
      }
      return (Element) node;
   }

   private static String envelope(String content) {
      return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tns=\"urn:xmds\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>" + content + "</soap:Body></soap:Envelope>";
   }

   private static void send(HttpExchange exchange, int status, String type, String text) throws java.io.IOException {
      byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
   }
}
