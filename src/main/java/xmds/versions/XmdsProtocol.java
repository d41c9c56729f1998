package xmds.versions;

/**
 * The version 5 client: XmdsVersionedClient's envelopes for variant code, reporting version 5.
 */
public class XmdsProtocol extends XmdsVersionedClient {
   public XmdsProtocol(String address, int code, String key) {
      super(address, code, key);
   }

   @Override
   public int getVersion() {
      return 5;
   }
}
