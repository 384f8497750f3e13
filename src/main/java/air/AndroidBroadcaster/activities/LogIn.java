/*
 * Runs the sign-in screen: a user logs in by email and password or by streamtag, and the server's
 * XML reply decides where the app goes next. onCreate first makes sure a stream name is stored,
 * then wires the views and restores any remembered login, whose password is kept encrypted under
 * an Android keystore key. Each login picks a gateway host from a suffix on the entered name and
 * starts LoginTask or StreamTagTask. Their onPostExecute shows an error dialog, or opens
 * MainActivity3 for one channel and Channels for several, while the loginProgress overlay shows as
 * long as a request runs.
 */
package air.AndroidBroadcaster.activities;

import air.AndroidBroadcaster.R;
import air.AndroidBroadcaster.nanoStreamApp;
import air.AndroidBroadcaster.util.Channel;
import air.AndroidBroadcaster.util.Intercom;
import air.AndroidBroadcaster.util.NetworkAsyncTask;
import air.AndroidBroadcaster.util.NodeNotFoundException;
import air.AndroidBroadcaster.util.PreferenceEnum;
import air.AndroidBroadcaster.util.Tally;
import air.AndroidBroadcaster.util.XMLDOMParser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the email and password fields and the progress overlay, which the inner network tasks
 * reach through the outer instance.
 */
public class LogIn extends Activity {
    /**
     * Progress overlay; hidden in onCreate, made visible when a request starts, and hidden again
     * by each outcome or by the error dialog's OK button.
     */
    RelativeLayout loginProgress;
    EditText name;
    EditText password;

    /**
     * One of three gateway hosts; executeLogin and executeStreamTagLogin use hostLive unless the
     * entered text ends with "-beta" or "-livestage".
     */
    String hostBeta = "betagateway.streamhub.example";
    String hostLiveStage = "livestagegateway.streamhub.example";
    String hostLive = "gateway.streamhub.example";

    /**
     * Keystore alias shared by encryption and decryption; a different alias would leave earlier
     * saved passwords undecryptable, so getLoginData would then return an empty password.
     */
    private static final String PASSWORD_KEY_ALIAS = "loginPassword";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_in);

        // A stream name is created once per installation: an empty stored value, which is
        // loadUUID's default, triggers createUUID and saveUUID, and later launches keep the stored
        // one.
        String streamName = loadUUID();
        if (streamName.equals("")) {
            saveUUID(createUUID());
        }


        name = (EditText) findViewById(R.id.editTextName);
        password = (EditText) findViewById(R.id.editTextPassword);
        loginProgress = (RelativeLayout) findViewById(R.id.loginProgress);
        loginProgress.setVisibility(View.GONE);


        // The remember switch; turning it off wipes the saved email and password at once, while
        // turning it on stores nothing until the login button is pressed.
        final Switch switchElement = (Switch) findViewById(R.id.switch1);
        switchElement.setTextOn("Yes");
        switchElement.setTextOff("No");
        switchElement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    removeLoginData();
                }
            }
        });


        Button loginButton = (Button) findViewById(R.id.button_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Credentials are saved before the request is made, so they are kept even when the
                // login then fails; the flag passed here is always true.
                if (switchElement.isChecked()) {
                    saveLoginData(name.getText().toString(), password.getText().toString(), switchElement.isChecked());
                }
                executeLogin(name.getText().toString(), password.getText().toString());
            }
        });


        // Restoring runs after the switch listener is installed, so if setChecked below turns the
        // switch off, the listener fires and removeLoginData runs. getLoginData returns {String,
        // String, Boolean}, which is why the casts match positions 0, 1 and 2.
        Object[] loginData = getLoginData();

        String savedNameString = (String) loginData[0];
        String savedPasswordString = (String) loginData[1];
        Boolean savedFlag = (Boolean) loginData[2];

        if (!savedNameString.equals("")) {
            name.setText(savedNameString);
        }

        if (!savedPasswordString.equals("")) {
            password.setText(savedPasswordString);
        }

        // With nothing stored, getLoginData defaults the flag to true, so a first launch shows the
        // switch on.
        switchElement.setChecked(savedFlag);


        // The register and reset-password buttons open fixed web pages in whatever app handles
        // ACTION_VIEW.
        Button registerButton = (Button) findViewById(R.id.button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://app.streamhub.example/#/authentication/register";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });


        Button resetPasswordButton = (Button) findViewById(R.id.button2);
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://app.streamhub.example/#/authentication/forgot-credentials";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);

            }
        });


        final EditText streamTag = (EditText) findViewById(R.id.streamtag);
        Button streamTagLoginButton = (Button) findViewById(R.id.streamtagloginbutton);
        streamTagLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank input is ignored. Otherwise the text is trimmed, every '#' is removed and
                // written back into the field, and only letters, digits, '-' and '_' pass; for
                // example " #my_tag " becomes "my_tag" and is sent.
                if (!streamTag.getText().toString().trim().equals("")) {
                    streamTag.setText(streamTag.getText().toString().trim().replace("#", ""));
                    if (streamTag.getText().toString().matches("([A-Z]|[a-z]|[0-9]|[-]|[_])*")) {
                        executeStreamTagLogin(streamTag.getText().toString().trim());
                    } else {
                        showErrorDialog("Invalid Streamtag");
                    }
                }
            }
        });


        // setup() has to run before tabs are added when the TabHost comes from findViewById.
        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();

        // Each tab gets its own inflated indicator view, so the two titles are set on separate
        // TextViews.
        TabHost.TabSpec spec1 = tabHost.newTabSpec("tab_login");
        spec1.setContent(R.id.tab1);
        View tabIndicatorLogin = LayoutInflater.from(this).inflate(R.layout.maketvtheme_tab_indicator_holo, tabHost.getTabWidget(), false);
        TextView title1 = (TextView) tabIndicatorLogin.findViewById(android.R.id.title);
        title1.setText("Login");
        spec1.setIndicator(tabIndicatorLogin);
        tabHost.addTab(spec1);

        TabHost.TabSpec spec2 = tabHost.newTabSpec("tab_streamtag");
        spec2.setContent(R.id.tab2);
        View tabIndicatorStreamTag = LayoutInflater.from(this).inflate(R.layout.maketvtheme_tab_indicator_holo, tabHost.getTabWidget(), false);
        TextView title2 = (TextView) tabIndicatorStreamTag.findViewById(android.R.id.title);
        title2.setText("Streamtag");
        spec2.setIndicator(tabIndicatorStreamTag);
        tabHost.addTab(spec2);


    }

    /**
     * Shows a toast, then opens the About activity; the MenuItem argument is not read.
     */
    public void showAbout(MenuItem clicked) {
        Toast.makeText(getApplicationContext(), "Showing About...", Toast.LENGTH_LONG).show();
        Intent intent = new Intent(this, About.class);
        startActivity(intent);
    }

    /**
     * Sends an email and password login. The suffix checks run in order and each strips what it
     * matched: "alice-beta" (10 characters, over 5) goes to hostBeta as "alice", and
     * "bob-livestage" (13, over 10) goes to hostLiveStage as "bob"; a name that is just "-beta"
     * stays as typed on hostLive.
     */
    private void executeLogin(String name, String password) {
        try {
            loginProgress.setVisibility(View.VISIBLE);

            //BETA
            String host = hostLive;
            if (name.length() > 5) {
                if (name.endsWith("-beta")) {
                    host = hostBeta;
                    name = name.substring(0, name.length() - 5);
                }
            }

            //LIVESTAGE
            if (name.length() > 10) {
                // This check sees the name already shortened by the beta step, so
                // "x-livestage-beta" ends on hostLiveStage with the name "x".
                if (name.endsWith("-livestage")) {
                    host = hostLiveStage;
                    name = name.substring(0, name.length() - 10);
                }
            }

            // Both values are URL-encoded as UTF-8 query parameters, so characters such as '@' or
            // '&' in an email or password cannot split the query; the request itself runs in
            // LoginTask.
            new LoginTask().execute("https://" + host + "/api/channels/list/inputs/?username=" + URLEncoder.encode(name, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this branch is not expected
            // to run; it still hides the overlay so the screen does not stay blocked.
            e.printStackTrace();
            loginProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Same host selection and suffix stripping as executeLogin, but the tag is sent as the
     * streamtag parameter to StreamTagTask, and any exception, not only an encoding one, hides the
     * overlay.
     */
    private void executeStreamTagLogin(String streamTagString) {
        try {
            loginProgress.setVisibility(View.VISIBLE);

            //BETA
            String host = hostLive;
            if (streamTagString.length() > 5) {
                if (streamTagString.endsWith("-beta")) {
                    host = hostBeta;
                    streamTagString = streamTagString.substring(0, streamTagString.length() - 5);
                }
            }

            //LIVESTAGE
            if (streamTagString.length() > 10) {
                if (streamTagString.endsWith("-livestage")) {
                    host = hostLiveStage;
                    streamTagString = streamTagString.substring(0, streamTagString.length() - 10);
                }
            }

            new StreamTagTask().execute("https://" + host + "/api/channels/list/inputs/?streamtag=" + URLEncoder.encode(streamTagString, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            loginProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the stored email and password and writes the flag as false, so the next launch
     * restores the switch off; commit writes synchronously.
     */
    private void removeLoginData() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.remove("email");
        editor.remove("password");
        editor.putBoolean("savedFlag", false);
        editor.commit();
    }

    /**
     * The password is stored only as encryptPassword's output, which is an empty string where the
     * keystore cannot be used, so a restart then restores an empty password field.
     */
    private void saveLoginData(String name, String password, boolean savedFlag) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("email", name);
        editor.putString("password", encryptPassword(password));
        editor.putBoolean("savedFlag", savedFlag);
        editor.commit();
    }

    /**
     * Reads back what saveLoginData stored; missing keys give an empty name, an empty password,
     * since decryptPassword rejects "" for having no ':', and a flag of true.
     */
    private Object[] getLoginData() {
        SharedPreferences sharedPreferences = getSharedPreferences();

        String savedNameString = sharedPreferences.getString("email", "");
        String savedPasswordString = decryptPassword(sharedPreferences.getString("password", ""));
        Boolean savedFlag = sharedPreferences.getBoolean("savedFlag", true);

        return new Object[]{savedNameString, savedPasswordString, savedFlag};
    }

    /**
     * The password is stored as "iv:ciphertext" in Base64, encrypted with an AES key that the
     * device's keystore holds and never hands out. Where that fails nothing is stored.
     */
    private String encryptPassword(String password) {
        try {
            // No IV is passed, so the keystore cipher generates a fresh random one on each call,
            // which is why cipher.getIV() is read after init and stored in front of the
            // ciphertext.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getPasswordKey());
            // Base64 output never contains ':', so the separator splits back cleanly; NO_WRAP
            // keeps line breaks out of the stored string.
            return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(cipher.doFinal(password.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * A value that cannot be decrypted, such as one restored from a backup without the key, gives
     * an empty password.
     */
    private String decryptPassword(String saved) {
        // Anything without exactly one ':', including the empty default from getLoginData, is
        // rejected before the keystore is touched.
        String[] parts = saved.split(":");
        if (parts.length != 2) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV comes from the first part and the tag length is 128 bits; GCM checks the tag
            // in doFinal, so altered ciphertext or a different key throws and lands in the catch.
            cipher.init(Cipher.DECRYPT_MODE, getPasswordKey(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the AES key kept under PASSWORD_KEY_ALIAS, generating it on first use; below Android
     * 6 it throws, which both callers catch and turn into an empty string.
     */
    private SecretKey getPasswordKey() throws GeneralSecurityException, IOException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new KeyStoreException("The keystore holds no app keys before Android 6.");
        }
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore has to be loaded, here with null parameters, before its aliases can
        // be queried.
        keyStore.load(null);
        if (keyStore.containsAlias(PASSWORD_KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(PASSWORD_KEY_ALIAS, null);
        }
        // The key is limited to GCM without padding, matching the "AES/GCM/NoPadding" cipher used
        // by both callers; the keystore refuses it for any other mode.
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(PASSWORD_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    /**
     * Stores the stream name under the key from PreferenceEnum.PREF_CODE_KEY, the same key
     * loadUUID reads.
     */
    private void saveUUID(String streamName) {
        SharedPreferences.Editor sharedPreferencesEditor = getSharedPreferences().edit();
        sharedPreferencesEditor.putString(PreferenceEnum.PREF_CODE_KEY.getValue(), streamName);
        sharedPreferencesEditor.commit();
    }

    private String loadUUID() {
        return getSharedPreferences().getString(PreferenceEnum.PREF_CODE_KEY.getValue(), "");
    }

    /**
     * A random UUID without dashes is 32 hex characters, so length stays 10 and substring(1, 10)
     * keeps nine of them: the result is "android_" followed by nine hex digits.
     */
    private String createUUID() {
        String uuid = UUID.randomUUID().toString().replace("-", "");
        int length = 10;
        if (uuid.length() < 10) {
            length = uuid.length();
        }
        return "android_" + uuid.substring(1, length);
    }

    /**
     * Every preference in this class goes to the default shared preferences of the application
     * context from nanoStreamApp, not of this activity.
     */
    private SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(nanoStreamApp.getAppContext());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.log_in, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds one Channel per "channel" element anywhere in the document. stream, rtmp and id come
     * from attributes, which read as "" when absent; title, studio, tally and intercom come from
     * direct child elements found by getNodeByName. A missing element gives "" for title and
     * studio and null for tally and intercom, and an unparsable document gives an empty list.
     */
    public ArrayList<Channel> parseChannelList(String channelXml) {
        ArrayList<Channel> channels = new ArrayList<Channel>();
        XMLDOMParser parser = new XMLDOMParser();
        InputStream stream = new ByteArrayInputStream(channelXml.getBytes());
        Document doc = parser.getDocument(stream);
        if (doc != null) {
            NodeList channelNodeList = doc.getElementsByTagName("channel");
            for (int i = 0; i < channelNodeList.getLength(); i++) {
                Channel channel = new Channel();
                Element element = (Element) channelNodeList.item(i);
                channel.setStream(element.getAttribute("stream"));
                channel.setRtmp(element.getAttribute("rtmp"));
                channel.setId(element.getAttribute("id"));

                NodeList subNodes = element.getChildNodes();

                try {
                    Node titleNode = getNodeByName("title", subNodes);
                    channel.setTitle(titleNode.getAttributes().getNamedItem("text").getNodeValue());
                } catch (NodeNotFoundException e) {
                    channel.setTitle("");
                }

                try {
                    Node studioNode = getNodeByName("studio", subNodes);
                    channel.setStudioId(studioNode.getAttributes().getNamedItem("id").getNodeValue());
                } catch (NodeNotFoundException e) {
                    channel.setStudioId("");
                }

                // The tally address sits two levels deep, tallyserver then server then url and
                // name; if any of them is missing the whole Tally becomes null rather than a
                // partial one.
                try {
                    Node tallyServerNode = getNodeByName("tallyserver", subNodes);
                    Node tallyServerServerNode = getNodeByName("server", tallyServerNode.getChildNodes());
                    Node tallyServerServerNodeUrl = getNodeByName("url", tallyServerServerNode.getChildNodes());
                    Node tallyServerServerNodeName = getNodeByName("name", tallyServerServerNode.getChildNodes());
                    String tallyUrl = tallyServerServerNodeUrl.getTextContent();
                    String tallyName = tallyServerServerNodeName.getTextContent();
                    channel.setTally(new Tally(tallyName, tallyUrl));
                } catch (NodeNotFoundException e) {
                    channel.setTally(null);
                }

                // Same nested lookup as the tally block, for the intercom server.
                try {
                    Node intercomServerNode = getNodeByName("intercomserver", subNodes);
                    Node intercomServerSerNode = getNodeByName("server", intercomServerNode.getChildNodes());
                    Node intercomServerSerNodeUrl = getNodeByName("url", intercomServerSerNode.getChildNodes());
                    Node intercomServerSerNodeName = getNodeByName("name", intercomServerSerNode.getChildNodes());
                    channel.setIntercom(new Intercom(intercomServerSerNodeName.getTextContent(), intercomServerSerNodeUrl.getTextContent()));
                } catch (NodeNotFoundException e) {
                    channel.setIntercom(null);
                }

                channels.add(channel);
            }
        }
        return channels;
    }

    /**
     * Returns null for a channel with an empty RTMP address, since there is nowhere to stream;
     * otherwise an intent for MainActivity3 with the address, title, both ids, and the tally and
     * intercom URLs, "" where either is absent. Callers add channelXml themselves.
     */
    public Intent createIntent(Channel channel) {
        Intent intent = new Intent(this, MainActivity3.class);
        if (channel.getRtmp().equals("")) {
            intent = null;
        } else {

            intent.putExtra("rtmpUrl", channel.getRtmp());
            intent.putExtra("channelName", channel.getTitle());

            intent.putExtra("channelId", channel.getId());
            intent.putExtra("studioId", channel.getStudioId());

            if (channel.getTally() != null) {
                intent.putExtra("tally", channel.getTally().getUrl());
            } else {
                intent.putExtra("tally", "");
            }

            if (channel.getIntercom() != null) {
                intent.putExtra("intercom", channel.getIntercom().getUrl());
            } else {
                intent.putExtra("intercom", "");
            }
        }
        return intent;
    }

    /**
     * Searches only the given list, so only direct children, and returns the first node whose name
     * matches ignoring case; no match throws NodeNotFoundException carrying the name, which
     * parseChannelList catches for optional elements.
     */
    private Node getNodeByName(String name, NodeList nodeList) throws NodeNotFoundException {
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node item = nodeList.item(i);
            String nodeName = item.getNodeName();
            if (nodeName.equalsIgnoreCase(name)) {
                return nodeList.item(i);
            }
        }
        throw new NodeNotFoundException(name);
    }

    /**
     * The overlay stays up while the dialog is open and is hidden only when OK is pressed, so a
     * caller that wants it gone sooner hides it itself.
     */
    public void showErrorDialog(String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Login");
        dialog.setMessage(message);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (loginProgress != null) {
                    loginProgress.setVisibility(View.GONE);
                }
            }
        });
        dialog.create().show();
    }

    /**
     * Handles the result string of a streamtag request. An error element with code "1" means the
     * tag was rejected; any other code goes on to the channel check. A reply that cannot be
     * parsed, or lacks an error element with a code, throws, and the catch shows a generic server
     * error.
     */
    public class StreamTagTask extends NetworkAsyncTask {
        @Override
        protected void onPostExecute(String xml) {
            try {
                XMLDOMParser parser = new XMLDOMParser();
                InputStream stream = new ByteArrayInputStream(xml.getBytes());
                Document doc = parser.getDocument(stream);
                Node errorNode = doc.getElementsByTagName("error").item(0);
                if (errorNode.getAttributes().getNamedItem("code").getNodeValue().equals("1")) {
                    // Unlike LoginTask, the overlay here stays up until the dialog's OK is
                    // pressed.
                    showErrorDialog("Login failed. Please check your Streamtag.");
                } else {
                    NodeList channels = doc.getElementsByTagName("channel");
                    if (channels.getLength() == 0) {
                        showErrorDialog("Unfortunately, your account does not have any channels. Please login using the website and check your channel settings.");
                    } else {
                        if (loginProgress != null) {
                            loginProgress.setVisibility(View.GONE);
                        }

                        ArrayList<Channel> channelList = parseChannelList(xml);
                        // A single channel opens MainActivity3 directly with the full XML as
                        // channelXml; more than one opens Channels with the same XML.
                        if (channelList.size() == 1) {
                            // As in Channels, a channel without RTMP address opens nothing.
                            Intent intent = createIntent(channelList.get(0));
                            if (intent != null) {
                                intent.putExtra("channelXml", xml);
                                startActivity(intent);
                            }
                        } else {
                            Intent intent = new Intent(LogIn.this, Channels.class);
                            intent.putExtra("channelXml", xml);
                            startActivity(intent);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (loginProgress != null) {
                    loginProgress.setVisibility(View.GONE);
                }
                showErrorDialog("Error while loading data from the server.");
            }
        }
    }

    /**
     * Same flow as StreamTagTask for email and password logins, except that on a rejected login or
     * an empty channel list the overlay is hidden at once instead of waiting for the dialog's OK.
     */
    public class LoginTask extends NetworkAsyncTask {
        @Override
        protected void onPostExecute(String xml) {
            try {
                XMLDOMParser parser = new XMLDOMParser();
                InputStream stream = new ByteArrayInputStream(xml.getBytes());
                Document doc = parser.getDocument(stream);
                Node errorNode = doc.getElementsByTagName("error").item(0);
                if (errorNode.getAttributes().getNamedItem("code").getNodeValue().equals("1")) {
                    showErrorDialog("Login failed. Please check your email or password.");
                    if (loginProgress != null) {
                        loginProgress.setVisibility(View.GONE);
                    }
                } else {
                    // These are the same "channel" elements parseChannelList turns into Channel
                    // objects, so past this check the list holds at least one entry.
                    NodeList channels = doc.getElementsByTagName("channel");
                    if (channels.getLength() == 0) {
                        showErrorDialog("Unfortunately, your account does not have any channels. Please login using the website and check your channel settings.");
                        if (loginProgress != null) {
                            loginProgress.setVisibility(View.GONE);
                        }
                    } else {
                        if (loginProgress != null) {
                            loginProgress.setVisibility(View.GONE);
                        }
                        ArrayList<Channel> channelList = parseChannelList(xml);
                        if (channelList.size() == 1) {
                            // As in Channels, a channel without RTMP address opens nothing.
                            Intent intent = createIntent(channelList.get(0));
                            if (intent != null) {
                                intent.putExtra("channelXml", xml);
                                startActivity(intent);
                            }
                        } else {
                            Intent intent = new Intent(LogIn.this, Channels.class);
                            intent.putExtra("channelXml", xml);
                            startActivity(intent);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (loginProgress != null) {
                    loginProgress.setVisibility(View.GONE);
                }
                showErrorDialog("Error while loading data from the server.");
            }
        }
    }

}
