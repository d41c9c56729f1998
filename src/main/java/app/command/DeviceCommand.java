/*
 * Runs device-level commands, with the branch chosen by the mode given at construction: 0 fires an
 * intent, 1 joins an enterprise Wi-Fi network using a key store file, 2 sends remote codes through
 * a SocketSender on devices passing CompatHelper.isTpvDevice, and any other mode sends screen on
 * or off to Sony devices. Each branch splits command.commandString on '|' and returns a
 * CommandResult. The Wi-Fi path goes from execute to connectToNetwork, which may call
 * installCertificate to copy the chain's last certificate into the user CA directory through shell
 * commands.
 */
package app.command;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;

import com.google.common.base.Strings;
import com.google.common.io.BaseEncoding;
import com.google.common.io.Files;

import shell.ShellExecutor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import org.json.JSONArray;
import org.json.JSONObject;

import storage.StorageUtils;

import devicecompat.CompatHelper;

import app.device.RemoteCodes;
import app.device.SocketSender;

import uk.org.xibo.command.Command;
import uk.org.xibo.log.Log;

public final class DeviceCommand extends BaseCommand {
    /**
     * Fixed for the life of the instance, so one instance only ever handles one kind of command.
     */
    public final int mode;

    public DeviceCommand(int mode) {
        super(0);
        this.mode = mode;
    }

    /**
     * Parsing and validation errors in modes 0, 2 and the default branch propagate to the caller,
     * while mode 1 catches everything and reports the failure in the returned result instead.
     */
    public final CommandResult execute(Command command) throws Exception {
        switch (this.mode) {
            case 0:
                // Layout is prefix|target|action|extras, e.g. "x|activity|my.ACTION" starts an
                // activity; the optional extras JSON must not contain '|', because the whole
                // string is split before it is parsed.
                String[] split = command.commandString.split("\\|");
                Intent intent = new Intent();
                intent.setAction(split[2]);
                if (split.length > 3) {
                    // Extras are a JSON array of objects with type, name and value; a type other
                    // than string, int, bool or intArray (compared ignoring case) is skipped
                    // without error.
                    JSONArray extras = new JSONArray(split[3]);
                    for (int i = 0; i < extras.length(); i++) {
                        JSONObject extra = extras.getJSONObject(i);
                        String type = extra.getString("type");
                        if (type.equalsIgnoreCase("string")) {
                            intent.putExtra(extra.getString("name"), extra.getString("value"));
                        } else if (type.equalsIgnoreCase("int")) {
                            intent.putExtra(extra.getString("name"), extra.getInt("value"));
                        } else if (type.equalsIgnoreCase("bool")) {
                            intent.putExtra(extra.getString("name"), extra.getBoolean("value"));
                        } else if (type.equalsIgnoreCase("intArray")) {
                            JSONArray values = extra.getJSONArray("value");
                            int[] ints = new int[values.length()];
                            for (int j = 0; j < values.length(); j++) {
                                // optInt gives 0 for an entry that is not a number, so [1,"a",3]
                                // becomes {1,0,3}.
                                ints[j] = values.optInt(j);
                            }
                            intent.putExtra(extra.getString("name"), ints);
                        }
                    }
                }
                // The target is matched case-sensitively: only "activity" and "service" start
                // those components, and any other value, including a misspelling, sends a
                // broadcast.
                if (split[1].equals("activity")) {
                    // NEW_TASK lets startActivity succeed when this.context is not an Activity,
                    // where Android otherwise rejects the call.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.context.startActivity(intent);
                } else if (split[1].equals("service")) {
                    this.context.startService(intent);
                } else {
                    this.context.sendBroadcast(intent);
                }
                // Success only means the intent was handed to the system; nothing here learns
                // whether a component received it.
                return new CommandResult(true);
            case 1:
                CommandResult commandResult = new CommandResult();
                try {
                    // Layout is prefix|ssid|keystore file|identity|password, followed by an
                    // optional domain suffix, a save-root-CA flag (only "1" counts), a root CA
                    // name and a key store type.
                    String[] wifiParts = command.commandString.split("\\|");
                    String ssid = wifiParts[1];
                    String certificateName = wifiParts[2];
                    String identity = wifiParts[3];
                    String password = wifiParts[4];
                    String domainSuffix = wifiParts.length > 5 ? wifiParts[5] : "";
                    boolean saveRootCa = wifiParts.length > 6 && wifiParts[6].equals("1");
                    // e.g. "w|Office|client.p12|user1|pw" gives no domain suffix, saveRootCa
                    // false, rootCaName "" and key store type "pkcs12".
                    boolean connected = connectToNetwork(ssid, certificateName, identity, password, domainSuffix, saveRootCa, wifiParts.length > 7 ? wifiParts[7] : "", wifiParts.length > 8 ? wifiParts[8] : "pkcs12");
                    if (connected) {
                        Log.withTag("WifiConfigureCommand").info("execute: successfully connected to network");
                    }
                    // errorCode stays -1 when connectToNetwork returns false; only an exception
                    // replaces it, with that exception object's hashCode.
                    commandResult.success = connected;
                } catch (Exception e) {
                    commandResult.errorCode = e.hashCode();
                    Log.withTag("WifiConfigureCommand").error("execute: %s", e.getMessage());
                }
                return commandResult;
            case 2:
                // Checked before any parsing, so on other hardware this mode always throws,
                // whatever the command text.
                if (!CompatHelper.isTpvDevice()) {
                    throw new Exception("Not a Philips model");
                }
                SocketSender socketSender = new SocketSender(0);
                // success and errorMessage are reset here and read again only after the sender's
                // socket and thread have been shut down.
                socketSender.success = false;
                socketSender.errorMessage = "";
                String[] philipsParts = command.commandString.split("\\|");
                // A non-empty first part selects a display command; an empty one, e.g. "|red",
                // selects an LED colour or on/off.
                if (!philipsParts[0].equalsIgnoreCase("")) {
                    String commandName = philipsParts[1];
                    // 65535 is a sentinel that matches no case below, so an unrecognised name
                    // reaches the default branch and throws; names are compared case-sensitively.
                    char commandIndex = 65535;
                    switch (commandName) {
                        case "unmute":
                            commandIndex = 0;
                            break;
                        case "screenon":
                            commandIndex = 1;
                            break;
                        case "mute":
                            commandIndex = 2;
                            break;
                        case "screenoff":
                            commandIndex = 3;
                            break;
                        case "backlightoff":
                            commandIndex = 4;
                            break;
                        case "backlighton":
                            commandIndex = 5;
                            break;
                    }
                    // backlightoff and backlighton each send two codes, the second being the same
                    // code that mute and unmute send respectively.
                    switch (commandIndex) {
                        case 0:
                            socketSender.send(RemoteCodes.get(6));
                            break;
                        case 1:
                            socketSender.send(RemoteCodes.get(3));
                            break;
                        case 2:
                            socketSender.send(RemoteCodes.get(7));
                            break;
                        case 3:
                            socketSender.send(RemoteCodes.get(2));
                            break;
                        case 4:
                            socketSender.send(RemoteCodes.get(4));
                            socketSender.send(RemoteCodes.get(7));
                            break;
                        case 5:
                            socketSender.send(RemoteCodes.get(5));
                            socketSender.send(RemoteCodes.get(6));
                            break;
                        default:
                            throw new Exception("Unknown Command " + commandName);
                    }
                } else {
                    String ledName = philipsParts[1];
                    char ledIndex = 65535;
                    switch (ledName) {
                        case "on":
                            ledIndex = 0;
                            break;
                        case "off":
                            ledIndex = 1;
                            break;
                        case "red":
                            ledIndex = 2;
                            break;
                        case "blue":
                            ledIndex = 3;
                            break;
                        case "green":
                            ledIndex = 4;
                            break;
                        case "white":
                            ledIndex = 5;
                            break;
                    }
                    switch (ledIndex) {
                        case 0:
                            socketSender.send(RemoteCodes.get(9));
                            break;
                        case 1:
                            socketSender.send(RemoteCodes.get(10));
                            break;
                        case 2:
                            socketSender.send(RemoteCodes.get(12));
                            break;
                        case 3:
                            socketSender.send(RemoteCodes.get(14));
                            break;
                        case 4:
                            socketSender.send(RemoteCodes.get(13));
                            break;
                        case 5:
                            socketSender.send(RemoteCodes.get(11));
                            break;
                        default:
                            throw new Exception("Unknown Command " + ledName);
                    }
                }
                // Blocks the calling thread for 2 seconds before closing the sender's socket, so
                // the result reports whatever outcome the sender recorded within that window.
                Thread.sleep(2000);
                Socket socket = socketSender.socket;
                if (socket != null && !socket.isClosed()) {
                    try {
                        socketSender.socket.close();
                    } catch (IOException ignored) {
                    }
                    socketSender.socket = null;
                }
                Thread thread = socketSender.thread;
                // Interrupting and then joining waits for the sender's thread to end, so success
                // is not read while it could still change; an InterruptedException during the join
                // is swallowed and the result is read anyway.
                if (thread != null && thread.isAlive()) {
                    try {
                        socketSender.thread.interrupt();
                        socketSender.thread.join();
                    } catch (InterruptedException ignored) {
                    }
                }
                if (!socketSender.success) {
                    Log.withTag("PhilipsCommand").error("", socketSender.errorMessage);
                }
                return new CommandResult(socketSender.success);
            default:
                // Only the manufacturer string is checked, ignoring case; after that the command
                // must equal "sony|screenon" or "sony|screenoff" exactly.
                if (!Build.MANUFACTURER.equalsIgnoreCase("Sony")) {
                    throw new Exception("Not a Sony model");
                }
                SocketSender sonySender = new SocketSender(1);
                sonySender.success = false;
                sonySender.errorMessage = "";
                String commandString = command.commandString;
                // Both accepted commands send the same empty byte array; the rest repeats mode 2's
                // sequence of wait, close, join and report.
                if (!commandString.equals("sony|screenon")) {
                    if (!commandString.equals("sony|screenoff")) {
                        throw new Exception("Unknown Command " + command);
                    }
                    sonySender.send(new byte[]{});
                } else {
                    sonySender.send(new byte[]{});
                }
                Thread.sleep(2000);
                Socket sonySocket = sonySender.socket;
                if (sonySocket != null && !sonySocket.isClosed()) {
                    try {
                        sonySender.socket.close();
                    } catch (IOException ignored) {
                    }
                    sonySender.socket = null;
                }
                Thread sonyThread = sonySender.thread;
                if (sonyThread != null && sonyThread.isAlive()) {
                    try {
                        sonySender.thread.interrupt();
                        sonySender.thread.join();
                    } catch (InterruptedException ignored) {
                    }
                }
                boolean sonySuccess = sonySender.success;
                if (!sonySuccess) {
                    Log.withTag("SonyCommand").error("execute: %s", sonySender.errorMessage);
                }
                return new CommandResult(sonySuccess);
        }
    }

    /**
     * Writes the certificate as PEM text to the external storage root, then runs shell commands
     * that place it under the user CA directory with system ownership, mode 755 on the directory
     * and 644 on the file. Every failure, including an invalid name, is logged and swallowed, so
     * connectToNetwork carries on whether or not the save worked.
     */
    public void installCertificate(String name, X509Certificate x509Certificate) {
        try {
            String lineSeparator = System.getProperty("line.separator");
            if (lineSeparator == null) {
                lineSeparator = "\n";
            }
            // name must be a bare file name: "root.pem" passes, "../root.pem" fails because
            // getName returns only "root.pem", and "." and ".." are rejected explicitly because
            // each is its own getName.
            if (Strings.isNullOrEmpty(name) || !name.equals(new File(name).getName()) || name.equals(".") || name.equals("..")) {
                throw new Exception("Invalid certificate name: " + name);
            }
            // The DER bytes are Base64 encoded and broken every 64 characters with the platform
            // line separator, then closed by the END marker; e.g. a 1000-byte certificate encodes
            // to 1336 characters, giving 20 full lines and one line of 56.
            String pem = ("" + lineSeparator + BaseEncoding.base64().withSeparator(lineSeparator, 64).encode(x509Certificate.getEncoded()) + lineSeparator) + "-----END CERTIFICATE-----";
            // On devices matching CompatHelper.isDsDevice nothing is written; the method logs and
            // returns before touching storage.
            if (CompatHelper.isDsDevice()) {
                CompatHelper.getHelper(this.context);
                Log.withTag("GenericDevice").error("installCertificate: not supported on this device");
                return;
            }
            // The validated name keeps the file directly in the external storage root, and
            // Files.write replaces any existing file of that name.
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + name);
            Files.write(pem.getBytes(), file);
            // Move the PEM file into the user CA store and fix its ownership and permissions
            ArrayList commands = new ArrayList();
            commands.add("mkdir -p /data/misc/user/0/cacerts-added");
            // Paths are single-quoted, so a name containing spaces or quotes reaches the shell as
            // one word.
            String targetPath = shellQuote("/data/misc/user/0/cacerts-added/" + name);
            commands.add("" + shellQuote(file.getAbsolutePath()) + " " + targetPath);
            commands.add("chown system.system /data/misc/user/0/cacerts-added");
            commands.add("chmod 755 /data/misc/user/0/cacerts-added");
            commands.add("chown system.system " + targetPath);
            commands.add("chmod 644 " + targetPath);
            ShellExecutor.run("", (String[]) commands.toArray(new String[commands.size()]));
        } catch (Exception e) {
            Log.withTag("WifiConfigureCommand").error("saveRootCa: Unable to save, e = %s", e.getMessage());
        }
    }

    /**
     * Wraps value in single quotes and turns each embedded quote into '\'' (close, escaped quote,
     * reopen), e.g. a'b becomes 'a'\''b', which a POSIX shell reads back as a'b.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Builds an enterprise Wi-Fi configuration that authenticates with a client key and
     * certificate from the named key store file, then adds and enables it. The return value is
     * enableNetwork's result, which shows only that the network was enabled, not that a connection
     * was made. Any key store problem is rethrown as a generic exception, and its cause appears
     * only in the log.
     */
    public boolean connectToNetwork(String ssid, String certificateName, String identity, String password, String domainSuffix, boolean saveRootCa, String rootCaName, String keyStoreType) throws Exception {
        boolean enableNetwork;
        Log.withTag("WifiConfigureCommand").info("connectToNetwork: %s", ssid);
        // An empty certificateName leaves certificateFile null.
        File certificateFile = !certificateName.equalsIgnoreCase("") && !certificateName.equalsIgnoreCase("") ? StorageUtils.getFile(this.context, certificateName) : null;
        WifiManager wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration wc = new WifiConfiguration();
        // WifiConfiguration expects a plain-text SSID wrapped in double quotes, e.g. Office
        // becomes "Office"; an unquoted value is read as hex.
        wc.SSID = "\"" + ssid + "\"";
        // Each bitset is cleared before setting, so only the listed WifiConfiguration constant
        // indices remain allowed.
        wc.allowedKeyManagement.clear();
        wc.allowedKeyManagement.set(2);
        wc.allowedKeyManagement.set(3);
        wc.allowedGroupCiphers.clear();
        wc.allowedGroupCiphers.set(3);
        wc.allowedGroupCiphers.set(2);
        wc.allowedGroupCiphers.set(1);
        wc.allowedGroupCiphers.set(0);
        wc.allowedPairwiseCiphers.clear();
        wc.allowedPairwiseCiphers.set(2);
        wc.allowedPairwiseCiphers.set(1);
        wc.allowedProtocols.clear();
        wc.allowedProtocols.set(1);
        wc.allowedProtocols.set(0);
        // EAP-TLS without a phase 2 method
        WifiEnterpriseConfig wifiEnterpriseConfig = new WifiEnterpriseConfig();
        wifiEnterpriseConfig.setEapMethod(1);
        wifiEnterpriseConfig.setPhase2Method(0);
        try {
            Log.withTag("WifiConfigureCommand").info("getCertificate: path = %s", certificateFile.getName());
            // The same password unlocks both the store and each alias's private key.
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(new BufferedInputStream(new FileInputStream(certificateFile)), password.toCharArray());
            Enumeration<String> aliases = keyStore.aliases();
            boolean found = false;
            // Stops at the first alias that yields both a certificate and a private key; an alias
            // that fails is logged, and the search moves on to the next.
            while (aliases.hasMoreElements() && found == false) {
                String alias = aliases.nextElement();
                // An empty identity accepts any alias, so the first usable entry wins; otherwise
                // only an alias equal to identity, ignoring case, is tried.
                if (Strings.isNullOrEmpty(identity) || identity.equalsIgnoreCase(alias)) {
                    try {
                        Log.withTag("WifiConfigureCommand").info("getCertificate: Processing alias %s", alias);
                        X509Certificate x509Certificate = (X509Certificate) keyStore.getCertificate(alias);
                        if (x509Certificate == null) {
                            throw new Exception("Unable to extract X509 Certificate");
                        }
                        Log.withTag("WifiConfigureCommand").info("getCertificate: X509 Certificate extracted");
                        PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
                        if (privateKey == null) {
                            throw new Exception("Unable to extract private key");
                        }
                        Log.withTag("WifiConfigureCommand").info("getCertificate: Private Key extracted");
                        wifiEnterpriseConfig.setClientKeyEntry(privateKey, x509Certificate);
                        // The identity sent to the network is the alias as stored, e.g. identity
                        // USER1 matching alias user1 sends user1.
                        wifiEnterpriseConfig.setIdentity(alias);
                        if (!Strings.isNullOrEmpty(domainSuffix)) {
                            wifiEnterpriseConfig.setDomainSuffixMatch(domainSuffix);
                        }
                        Certificate[] certificateChain = keyStore.getCertificateChain(alias);
                        if (certificateChain != null && certificateChain.length > 1) {
                            Log.withTag("WifiConfigureCommand").info("getCertificate: chain detected, setting CA.");
                            // The last chain entry is taken as the CA; for a chain [client,
                            // intermediate, root] of length 3 that is index 2, and a
                            // one-certificate chain sets no CA.
                            wifiEnterpriseConfig.setCaCertificate((X509Certificate) certificateChain[certificateChain.length - 1]);
                        }
                        // Saving needs the flag, a name and a chain longer than one;
                        // installCertificate swallows its own errors, so a failed save still lets
                        // this alias succeed.
                        if (saveRootCa && !Strings.isNullOrEmpty(rootCaName)) {
                            Log.withTag("WifiConfigureCommand").info("getCertificate: attempting to save root ca from certificate chain with name %s", rootCaName);
                            if (certificateChain == null || certificateChain.length <= 1) {
                                Log.withTag("WifiConfigureCommand").error("getCertificate: no chain for this alias %s", alias);
                            } else {
                                installCertificate(rootCaName, (X509Certificate) certificateChain[certificateChain.length - 1]);
                            }
                        }
                        // Reached only after every step above completed for this alias.
                        found = true;
                    } catch (Exception aliasException) {
                        Log.withTag("WifiConfigureCommand").error("getCertificate: alias not valid: %s, e = %s", alias, aliasException.getMessage());
                    }
                } else {
                    Log.withTag("WifiConfigureCommand").info("getCertificate: Skipping alias %s which does not match provided identity", alias);
                }
            }
            // Also reached when the store is empty or no alias matched identity; the catch below
            // turns this into the generic load failure.
            if (!found) {
                throw new Exception("No valid aliases");
            }
        } catch (Exception e) {
            Log.withTag("WifiConfigureCommand").error("getCertificate: Unable to load certificate: %s, e = %s", certificateFile.getName(), e.getMessage());
            throw new Exception("getCertificate: Unable to load certificate");
        }
        wc.enterpriseConfig = wifiEnterpriseConfig;
        // On devices matching CompatHelper.isDsDevice the built configuration is dropped and false
        // is returned without calling WifiManager.
        if (CompatHelper.isDsDevice()) {
            CompatHelper.getHelper(this.context);
            Log.withTag("GenericDevice").error("addNetwork: not supported on this device");
            enableNetwork = false;
        } else {
            // addNetwork returns the new network's ID, or -1 when the system refuses the
            // configuration; passing true to enableNetwork asks the system to connect to it.
            int addNetwork = wifiManager.addNetwork(wc);
            Log.withTag("WifiConfigureCommand").info("connectToNetwork: network created with ID %s", Integer.valueOf(addNetwork));
            enableNetwork = wifiManager.enableNetwork(addNetwork, true);
        }
        return enableNetwork;
    }
}
