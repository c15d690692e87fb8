package com.jaldelor.episcanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity {

    /**
     * Runs each request on the shared pool rather than AsyncTask's default serial executor, so
     * requests can overlap. doInBackground runs off the UI thread, which is why every screen
     * change below goes through post() or runOnUiThread.
     */
    class ServerRequestTask extends AsyncTask {
      /**
       * Reads the input stream from an HTTP response and converts it to a string.
       *
       * @param is Input stream from HTTP response.
       * @return String representation of the server output
       */
        private String readStream(InputStream is) {
            // The response lines are joined with no separator: a reply of "OK" then "3" on two
            // lines reads as "OK3". If reading fails partway, whatever was read so far is
            // returned.
            BufferedReader reader = null;
            StringBuilder sb = new StringBuilder();
            try {
                reader = new BufferedReader(new InputStreamReader(is));
                String line;
                try {
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            finally {
                // Closing the reader also closes the connection's input stream beneath it.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return sb.toString();
        }

      /**
       * Puts message on screen, and sets the global mode.
       *
       * @param message  Message to put on screen.
       * @param mode  New global mode to set.
       * @return void
       */
        private void showMessage(String message, int mode) {
            // modeInfector: This infected is being scanned:
            // modeContact: the scanning of the contact has happened
            final TextView instructionText = (TextView) findViewById(R.id.instruction_text);
            // The mode changes only when this runnable runs on the UI thread, not when showMessage
            // returns. Passing the current mode leaves it unchanged.
            instructionText.post(new Runnable() {
                @Override
                public void run() {
                    instructionText.setText(message);
                    MainActivity.this.mode = mode;
                }
            });
        }
        /**
         * The caller must have allocated contacts with contactsToMake slots (showContactPrompt
         * does), and contactIndex must be below that size, or the store throws.
         */
        void recordContact(String id) {
            // Replies run on the pool at the same time, so one at a time takes a slot.
            synchronized (MainActivity.this) {
                contacts[contactIndex] = id;
                contactIndex++;
                // The last contact has been filled, so scanning stops and only Send stays enabled.
                if (contactIndex==contactsToMake) {
                    // change button colours
                    setButtonImage(R.id.send_button,R.drawable.send, true);
                    setButtonImage(R.id.scan_button_cat1,R.drawable.scan_grey,false);
                    setButtonImage(R.id.scan_button_cat2,R.drawable.scan_grey,false);
                    setButtonImage(R.id.typeid_button_cat1,R.drawable.type_grey,false);
                    setButtonImage(R.id.typeid_button_cat2,R.drawable.type_grey,false);
                    showMessage("["+infectorId+"]->["+id+"] "+getString(R.string.THANKS_DONE_MESSAGE), modeSend);
                }
                else {
                    // For category 1 or 2 only that category's buttons stay on. For any other value
                    // both blocks run and the second wins, leaving the category-1 buttons on.
                    if (category!=1) {
                        setButtonImage(R.id.scan_button_cat2, R.drawable.scan, true);  // so, this guy has been done...
                        setButtonImage(R.id.typeid_button_cat2, R.drawable.type, true);  // so, this guy has been done...
                        setButtonImage(R.id.scan_button_cat1,R.drawable.scan_grey,false);  // turn off the scan until the next contact is identified
                        setButtonImage(R.id.typeid_button_cat1,R.drawable.type_grey,false);  // turn off the scan until the next contact is identified
                    }
                    if (category!=2) {
                        setButtonImage(R.id.scan_button_cat1, R.drawable.scan, true);  // so, this guy has been done...
                        setButtonImage(R.id.typeid_button_cat1, R.drawable.type, true);  // so, this guy has been done...
                        setButtonImage(R.id.scan_button_cat2,R.drawable.scan_grey,false);  // turn off the scan until the next contact is identified
                        setButtonImage(R.id.typeid_button_cat2,R.drawable.type_grey,false);  // turn off the scan until the next contact is identified
                    }
                    setButtonImage(R.id.send_button,R.drawable.send_grey,false);
                    // The counter is one-based. After the first of 3 contacts it reads "2/3".
                    showMessage("["+infectorId+"]->["+id+"] - "+getString(R.string.THANKS_NEXT_SCAN)+" "+(contactIndex+1)+"/"+contactsToMake, mode);
                }
            }
        }
      /**
       * Shows a message when contacts ID have been found.
       *
       * @param msg  Message to put on screen.
       * @param isSeed  True if the contact generated a seed.
       * @return void
       */
        void showContactPrompt(String msg, boolean isSeed) {
            // Starts a fresh contact list for the infector just accepted. Anything recorded for a
            // previous infector is dropped.
            contactIndex = 0;
            contacts = new String[contactsToMake];
            msg = msg + " ";
            // For a seed the server message is replaced, not prefixed.
            if (isSeed) msg = getString(R.string.SEED)+ " ";
            showMessage(msg+"["+infectorId+"] "+getString(R.string.PLEASE_SCAN_CONTACT)+" 1/"+contactsToMake, modeContact);
            if (category==1) {
              // the infector is category 1, contacts are category 2
              setButtonImage(R.id.scan_button_cat2, R.drawable.scan_grey,false);  // turn off all following scan operations
              setButtonImage(R.id.typeid_button_cat2, R.drawable.type_grey,false);  // turn off all following scan operations
              setButtonImage(R.id.scan_button_cat1, R.drawable.scan,true);  // turn on all following scan operations
              setButtonImage(R.id.typeid_button_cat1, R.drawable.type,true);  // turn on all following scan operations
            }
            else {
              // the infector is category 2 (category should be 2, not 1 or other)
              setButtonImage(R.id.scan_button_cat2, R.drawable.scan,true);  // turn on all following scan operations
              setButtonImage(R.id.typeid_button_cat2, R.drawable.type,true);  // turn on all following scan operations
              setButtonImage(R.id.scan_button_cat1, R.drawable.scan_grey,false);  // turn off all following scan operations
              setButtonImage(R.id.typeid_button_cat1, R.drawable.type_grey,false);  // turn off all following scan operations
            }
            // In vaccine games the vaccine icon is locked to match the infector's category once
            // contacts are being collected.
            if (gameType.equals("V")&&vaccinationEnabled) {
                setButtonImage(R.id.vacc_button,category==1?R.drawable.vacc_yes:R.drawable.vacc_no,false);
            }
        }
      /**
       * Performs an asynchronous request, and updates the state accordingly.
       *
       * @param params[0]  URI of the request.
       * @return String version of the server output.
       */
        protected String runRequest(String... params) {
            // Routing goes by the request URL first and by mode only after that. ALLVAC replies
            // can arrive in any mode, including send mode, so that check must come before the mode
            // checks. Otherwise a settings reply would be taken as the answer to add_infection.
            String sResponse;
            try {
                // HttpURLConnection throws on HTTP error statuses when the input stream is read.
                // That lands in the catch below, which says so and gives back the scan buttons for
                // the current mode and category, then returns null.
                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                sResponse = readStream(connection.getInputStream());
                if (params[0].contains("not_yet_contacted")) {
                  // we got back the results of not_yet_contacted.php?id=X
                  if (sResponse.equals("DUP")) {  // duplicate - people are scanning themselves twice or more in a row?
                    showMessage(getString(R.string.DUPLICATE_ERROR), mode);
                    if (category!=1) {
                      setButtonImage(R.id.scan_button_cat2,R.drawable.scan,true);
                      setButtonImage(R.id.typeid_button_cat2,R.drawable.type,true);
                    }
                    if (category!=2) {
                      setButtonImage(R.id.scan_button_cat1,R.drawable.scan,true);
                      setButtonImage(R.id.typeid_button_cat1,R.drawable.type,true);
                    }
                  }
                  else {
                    // coming here from scanning action
                    // showContactPrompt should have set contactsToMake and contacts[]
                    recordContact(sResponse);
                  }
                }
                else if (params[0].endsWith("ALLVAC")) {
                  // format is vacc_prop\tvacc_eff\tvacc_mul\t{Y,N}\tgame_type\tr0_point\tr0_floor\tr0_ceiling
                  String[] parts = sResponse.split("\t");
                  // Expects at least 8 tab-separated fields. A short or malformed reply throws
                  // into the catch below, but fields assigned before the failure keep their new
                  // values.
                  vaccProportion=parseDouble(parts[0]);
                  vaccEfficacy=parseDouble(parts[1]);
                  vaccMultiplier=parseDouble(parts[2]);
                  vaccinationEnabled=parts[3].startsWith("Y");
                  gameType=parts[4];
                  r0Point=parseDouble(parts[5]);
                  // These settings are static, so they outlive this activity instance and are
                  // shared with any new one.
                  r0Floor = parseInt(parts[6]);
                  r0Ceiling = parseInt(parts[7]);
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      // The order matters. refreshCategoryUi always greys Send and enables the
                      // scan buttons. updateSendButton then restores Send in send mode and
                      // reapplies the category limits.
                      refreshCategoryUi();
                      updateSendButton();
                    }
                  });
                }
                else if (mode==modeInfector) {

                    // coming here from scanning action,
                    if (sResponse.startsWith("OK")||sResponse.startsWith("SD")) {  // unique id
                        // The reply is a two-letter tag and a count: "OK3" gives 3, "SD0" gives 0.
                        // A non-numeric tail throws and leaves contactsToMake untouched.
                        contactsToMake=Integer.parseInt(sResponse.substring(2)); // number of contacts to make
                        if (category==1 && gameType.equals("V")) { // vaccinated: the vaccine may reduce the contacts
                            String msg;
                            // With probability vaccEfficacy the count is scaled and rounded. 3 ×
                            // 0.5 = 1.5 gives 2, and 1 × 0.4 gives 0. If the vaccine fails, the
                            // server's count stands.
                            if (Math.random()<vaccEfficacy) { // vaccine effective
                                contactsToMake=(int)Math.round(contactsToMake*vaccMultiplier);
                                if (contactsToMake==0) msg=getString(R.string.vacc_zero);
                                else msg=getString(R.string.vacc_partial);
                            }
                            else msg=getString(R.string.vacc_fail);
                            // A count of zero skips contact collection and goes straight to send
                            // mode.
                            if (contactsToMake==0) {// infection does not take
                                showMessage(msg,modeSend);
                                disableScanButtons();
                            }
                            else {
                                showContactPrompt(msg, sResponse.startsWith("SD"));
                            }
                        }
                        else {

                            // Zero and negative counts both take the no-contact path.
                            if (contactsToMake>0) { // i.e. moving to modeContact - set modeContact so that scans are forwarded appropriately
                                showContactPrompt("", sResponse.startsWith("SD"));
                            } else { // infection was not symptomatic
                                showMessage("Your infection was not symptomatic, and did not infect anyone else. Click Send please!", modeSend);
                                disableScanButtons();
                            }
                        }
                    }
                    else { // error returned
                        // Any reply without an OK or SD prefix, including an empty one, lands
                        // here. It puts the screen back to an unknown category with both
                        // categories scannable.
                        showMessage(getString(R.string.CONTACT_ALREADY_KNOWN_ERROR),mode);
                        category=6;
                        setButtonImage(R.id.scan_button_cat1,R.drawable.scan,true);
                        setButtonImage(R.id.typeid_button_cat1,R.drawable.type,true);
                        setButtonImage(R.id.scan_button_cat2,R.drawable.scan,true);
                        setButtonImage(R.id.typeid_button_cat2,R.drawable.type,true);
                        setButtonImage(R.id.vacc_button,R.drawable.vacc_q,true);
                        vaccResult=5;
                    }
                }
                else if (mode==modeSend) {
                    // The body of the add_infection reply is not inspected. Any reply that reads
                    // without an exception counts as sent. On failure the mode stays in send, so
                    // Send can be pressed again.
                    showMessage(getString(R.string.THANKS_NEXT_VICTIM),modeInfector);
                    category=6;
                    if (vaccinationEnabled) setButtonImage(R.id.vacc_button,R.drawable.vacc_q,true);
                    // The next infector's vaccine status is unknown wherever the button is offered.
                    if (vaccinationEnabled || gameType.equals("V")) vaccResult=5;
                    if (!gameType.equals("N")) {
                        setButtonImage(R.id.typeid_button_cat2,R.drawable.type,true);
                        setButtonImage(R.id.scan_button_cat2,R.drawable.scan,true);
                    }
                    setButtonImage(R.id.scan_button_cat1,R.drawable.scan,true);
                    setButtonImage(R.id.typeid_button_cat1,R.drawable.type,true);
                    setButtonImage(R.id.send_button,R.drawable.send_grey,false);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                showMessage(getString(R.string.REQUEST_FAILED), mode);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateScanButtons(true);
                    }
                });
                return null;
            }
            return sResponse;
        }

        @Override
        protected Object doInBackground(Object[] params) {
          // The untyped AsyncTask hands over Object[]. Copying into String[] throws
          // ArrayStoreException if any argument is not a String.
          String[] _params=new String[params.length];
          System.arraycopy(params,0, _params,0, params.length);
          return runRequest(_params);
        }
    };

    // constants
    static int modeInfector=1;
    /**
     * Mode 0 is the state before resetState or a restore sets one of these.
     */
    static int modeContact=2;
    static int modeSend=3;
    // game-wide settings. Many only come down from the initial request at startup
    private static boolean vaccinationEnabled = true;
    /**
     * "N" is the one-category game, in which all category-2 controls are hidden.
     */
    private static String gameType = "N";
    private static double r0Point=0;
    private static int r0Floor=0;
    private static int r0Ceiling=0;
    private static double vaccProportion=0; // proportion of persons vaccinated
    private static double vaccEfficacy=0; // vaccine efficacy
    private static double vaccMultiplier=0; // how presence of vaccination affects the infector's contacts
    public static String versionName="1.14";
    public static int versionCode=14;
    public UpdateChecker updateChecker=null;
    // thread pool handling
    int corePoolSize = 60;
    /**
     * With a bounded queue, ThreadPoolExecutor fills 60 core threads first, then queues up to 80
     * tasks, and only then grows to 80 threads. Beyond that, executeOnExecutor throws
     * RejectedExecutionException. The 10-second keep-alive applies only to threads above the core
     * 60. Each instance has its own pool, shut down in onDestroy.
     */
    int maxPoolSize = 80;
    int keepAliveSeconds = 10;
    BlockingQueue<Runnable> taskQueue;
    Executor executor;
    public MainActivity() {
        // create worker threads in a pool; used for ExecuteOnExecutor below
        taskQueue = new LinkedBlockingQueue<>(maxPoolSize);
        executor = new ThreadPoolExecutor(
                corePoolSize,       // Initial pool size
                maxPoolSize,       // Max pool size
                keepAliveSeconds,
                TimeUnit.SECONDS,
                taskQueue
        );
        updateChecker=new UpdateChecker("https://", "mrcdata.dide.ic.ac.uk", "/resources/EpiScanner_version.txt", "/resources/EpiScanner.apk",
                versionCode, versionName, this,true);
    }

    // temporary state bits
    // 1 cat1, 2 cat2, 6 unknown
    public byte category; // category of the node -- from MainActivity perspective
    /**
     * Holds 1 to 3 (the mode constants) or 0 before setup. showMessage writes it later on the UI
     * thread.
     */
    public int mode=0;
    public int contactsToMake=-1;
    public int contactIndex=-1;
    String[] contacts=null;
    String infectorId="";
    /**
     * Anything other than 5 keeps the vaccine button disabled.
     */
    byte vaccResult; // 5 unknown, 1 vaccine [+], 2 vaccine [-]
    String serverUrl;
  /**
   * Parses a string into an integer.
   *
   * @param v String value to parse.
   * @return The parsed value, and -1 if v is null.
   */
    public int parseInt(String v) {
        // A missing key gives -1. A non-numeric string still throws NumberFormatException.
        if (v!=null) return Integer.parseInt(v);
        return -1;
    }
  /**
   * Parses a string into a byte.
   *
   * @param v String value to parse.
   * @return The parsed vale and -1 if v is null.
   */
    public byte parseByte(String v) {
        if (v!=null) return Byte.parseByte(v);
        return -1;
    }
  /**
   * Parses a string into a double.
   *
   * @param v String value to parse.
   * @return The parsed value and -1 if v is null.
   */
    public double parseDouble(String v) {
        if (v!=null) return Double.parseDouble(v);
        return -1;
    }
  /**
   * Turns off scanning and activates the Send button.
   */
    void disableScanButtons() {
        // reduce scanning
        if (!gameType.equals("N")) {
            // Category-2 buttons are hidden in "N" games, so they are left alone there.
            setButtonImage(R.id.scan_button_cat2,R.drawable.scan_grey,false);
            setButtonImage(R.id.typeid_button_cat2,R.drawable.type_grey,false);
        }
        setButtonImage(R.id.scan_button_cat1,R.drawable.scan_grey,false);
        setButtonImage(R.id.typeid_button_cat1,R.drawable.type_grey,false);
        if (vaccinationEnabled) {
            setButtonImage(R.id.vacc_button,R.drawable.vacc_yes,false);
        }
        // activate Send
        setButtonImage(R.id.send_button,R.drawable.send,true);
    }
    private void setButtonImage(int button, int img, boolean enabled) {
        final ImageButton imageButton = (ImageButton) findViewById(button);
        // Posting lets this be called from the request thread. Changes apply on the UI thread in
        // the order they were posted.
        imageButton.post(new Runnable() {
            @Override
            public void run() {
                imageButton.setImageResource(img);
                imageButton.setEnabled(enabled);
            }});

    }

    /**
     * Touches views directly, so it must run on the UI thread. It ends with both categories
     * scannable and Send disabled, whatever the mode.
     */
    public void refreshCategoryUi() {
        findViewById(R.id.scan_button_cat2).setVisibility(gameType.equals("N") ? View.GONE : View.VISIBLE);
        findViewById(R.id.typeid_button_cat2).setVisibility(gameType.equals("N") ? View.GONE : View.VISIBLE);
        View cat2Line = findViewById(R.id.cat2_line);
        // These two views may be absent from the layout, so a null is skipped.
        if (cat2Line != null) cat2Line.setVisibility(gameType.equals("N") ? View.GONE : View.VISIBLE);
        findViewById(R.id.vacc_button).setVisibility(vaccinationEnabled ? View.VISIBLE : View.GONE);
        if (vaccinationEnabled) {
            if (vaccResult==1) setButtonImage(R.id.vacc_button,R.drawable.vacc_yes,false);
            else if (vaccResult==2) setButtonImage(R.id.vacc_button,R.drawable.vacc_no,false);
            else if (vaccResult==5) setButtonImage(R.id.vacc_button,R.drawable.vacc_q,true);
        }
        findViewById(R.id.unknown_vacc_label).setVisibility(vaccinationEnabled && gameType.equals("V") ? View.VISIBLE : View.GONE);
        View vaccLine = findViewById(R.id.vacc_line);
        if (vaccLine != null) vaccLine.setVisibility(vaccinationEnabled ? View.VISIBLE : View.GONE);
        TextView cat2_label = ((TextView) findViewById(R.id.cat2_label));
        cat2_label.setVisibility(gameType.equals("N") ? View.GONE : View.VISIBLE);
        switch (gameType) {
            case "D":
                cat2_label.setText(getString(R.string.NOT_DIDE1) + System.getProperty("line.separator") + getString(R.string.NOT_DIDE2));
                cat2_label.setTextColor(Color.RED);
                break;
            case "V":
                cat2_label.setText(getString(R.string.NOT_VACCINATED1) + System.getProperty("line.separator") + getString(R.string.NOT_VACCINATED2));
                cat2_label.setTextColor(Color.RED);
                break;
            case "G":
                cat2_label.setText(getString(R.string.FEMALE));
                cat2_label.setTextColor(Color.MAGENTA);
                break;
            default:
                cat2_label.setText("");
        }
        TextView cat1_label = ((TextView) findViewById(R.id.cat1_label));
        switch(gameType) {
            case "D":
                cat1_label.setText(getString(R.string.DIDE));
                cat1_label.setTextColor(Color.GREEN);
                break;
            case "V":
                cat1_label.setText(getString(R.string.VACCINATED));
                cat1_label.setTextColor(Color.GREEN);
                break;
            case "G":
                cat1_label.setText(getString(R.string.MALE));
                cat1_label.setTextColor(Color.BLUE);
                break;
            default:
                cat1_label.setText("");
        }
        ImageButton scanButton_cat1 = (ImageButton) findViewById(R.id.scan_button_cat1);
        scanButton_cat1.setImageResource(R.drawable.scan);
        scanButton_cat1.setEnabled(true);
        ImageButton typeidButton_cat1 = (ImageButton) findViewById(R.id.typeid_button_cat1);
        typeidButton_cat1.setImageResource(R.drawable.type);
        typeidButton_cat1.setEnabled(true);
        if (!gameType.equals("N")) {
            ImageButton scanButton_cat2 = (ImageButton) findViewById(R.id.scan_button_cat2);
            scanButton_cat2.setImageResource(R.drawable.scan);
            scanButton_cat2.setEnabled(true);
            ImageButton typeidButton_cat2 = (ImageButton) findViewById(R.id.typeid_button_cat2);
            typeidButton_cat2.setImageResource(R.drawable.type);
            typeidButton_cat2.setEnabled(true);
        }
        ImageButton sendButton = (ImageButton) findViewById(R.id.send_button);
        sendButton.setImageResource(R.drawable.send_grey);
        sendButton.setEnabled(false);
    }

    public void resetState() {
        refreshCategoryUi();
        // The settings reply arrives later. Until then the screen reflects the current static
        // settings, and the refresh is repeated when the reply comes in. Setting mode after
        // submitting is fine because that reply is routed by URL, not by mode.
        new ServerRequestTask().executeOnExecutor(executor, this.serverUrl + "params.php?cmd=get&param=ALLVAC");
        mode = modeInfector;  // awaiting first infected code scan
        category = 6;
        // When vaccination is disabled, vaccResult keeps whatever value it had.
        if (vaccinationEnabled) vaccResult = 5;
        ((TextView) findViewById(R.id.instruction_text)).setText(getString(R.string.SCAN_NEXT_INFECTION));
    }
    /**
     * Direct view access, so it must run on the UI thread.
     */
    void updateSendButton() {
        ImageButton send = (ImageButton) findViewById(R.id.send_button);
        if (mode==modeSend) {
            send.setImageResource(R.drawable.send);
            send.setEnabled(true);
        }
        else {
            send.setImageResource(R.drawable.send_grey);
            send.setEnabled(false);
        }
        updateScanButtons(true);
    }
    /**
       * Updates the scan buttons when we switch from different parts of the app.
       * @param enableCorrectionButton  True if you also want to enable the correction button to be enabled (future states).
       * This is typically temporary as we take a new ID.
    */
    public void updateScanButtons(boolean enableCorrectionButton) {
        // In send mode, or when false is passed, all four scan and type buttons are disabled.
        // Otherwise category 1 leaves only the category-1 pair on, category 2 only the category-2
        // pair, and category 6 both.
        boolean sendMode=(mode==modeSend);
        // refresh scan buttons, as it seems to break...
        ImageButton scanButton_cat1 = (ImageButton) findViewById(R.id.scan_button_cat1);
        scanButton_cat1.setImageResource(sendMode==false && enableCorrectionButton && this.category!=2 ? R.drawable.scan : R.drawable.scan_grey);
        scanButton_cat1.setEnabled(sendMode==false && enableCorrectionButton && this.category!=2);
        ImageButton scanButton_cat2 = (ImageButton) findViewById(R.id.scan_button_cat2);
        scanButton_cat2.setImageResource(sendMode==false && enableCorrectionButton && this.category!=1 ? R.drawable.scan : R.drawable.scan_grey);
        scanButton_cat2.setEnabled(sendMode==false && enableCorrectionButton && this.category!=1);
        ImageButton typeidButton_cat1 = (ImageButton) findViewById(R.id.typeid_button_cat1);
        typeidButton_cat1.setImageResource(sendMode==false && enableCorrectionButton && this.category!=2 ? R.drawable.type : R.drawable.type_grey);
        typeidButton_cat1.setEnabled(sendMode==false && enableCorrectionButton && this.category!=2);
        // the above is temporary, until the new scan occurs
        // NOW, if we are already in send mode, we need to disable:
        ImageButton typeidButton_cat2 = (ImageButton) findViewById(R.id.typeid_button_cat2);
        typeidButton_cat2.setImageResource(sendMode==false && enableCorrectionButton && this.category!=1 ? R.drawable.type : R.drawable.type_grey);
        typeidButton_cat2.setEnabled(sendMode==false && enableCorrectionButton && this.category!=1);
    }
    // triggered when a scan button or the send button is clicked
    public void onScanOrSendClicked(byte _category) {
        if (mode==modeSend) {
            // disable scanning
            updateScanButtons(false);
            // Victim sent -- (category is not affected by this)
            StringBuilder contactsStr=new StringBuilder();
            // Expects contacts to hold at least contactsToMake entries. ["12","34","56"] becomes
            // "12,34,56".
            for (int i=0;i<contactsToMake;i++) {
                contactsStr.append(contacts[i]);
                if (i<contactsToMake-1) contactsStr.append(",");
            }
            String msg=serverUrl+"add_infection.php?id="+infectorId+"&n_contacts="+contactsToMake+"&contacts="+contactsStr.toString();
            // The category parameter is sent only in games that have two categories.
            if (!gameType.equals("N")) msg=msg+"&cat="+_category;
            // Both requests run at the same time on the pool, so their replies can come back in
            // either order.
            new ServerRequestTask().executeOnExecutor(executor, msg);
            // update vaccination and general params, it they have changed
            new ServerRequestTask().executeOnExecutor(executor, serverUrl + "params.php?cmd=get&param=ALLVAC");
        }
        else {
            // if modeInfector, then category comes from THIS button (which in any case must match vaccination)
            if (this.category==6) this.category = _category;
            // disable scanning
            updateScanButtons(false);
            // launch scanner
            Intent pic2shopIntent = new Intent("com.visionsmarts.pic2shop.SCAN");
            // The result comes back through onActivityResult, which does not check the request
            // code. If no installed app handles this action, startActivityForResult throws
            // ActivityNotFoundException.
            startActivityForResult(pic2shopIntent, 0x57d);
        }
    }
  /**
   * Opens a dialog window and asks to enter the ID manually in a text.
   */
  public void showTypeIdDialog(final boolean cat1) { // cat1 = true if category 1 item, == false if category 2
    AlertDialog.Builder  factory = new AlertDialog.Builder (this);
    factory.setTitle(getString(R.string.ID_NUMBER));
    factory.setMessage(getString(R.string.TYPE_THE_ID_NUMBER_CAREFULLY));
    final EditText input = new EditText (this);
    input.setFreezesText(true);
    input.setInputType(InputType.TYPE_CLASS_NUMBER);
    factory.setView(input);
    factory.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener () {
      @Override
      public void onClick (DialogInterface dialog, int which) {
        String typeid = input.getText().toString();
        // The category is taken from the dialog's button before the input is checked, so it
        // changes even when the input is then ignored.
        category = cat1 ? (byte)1 : (byte)2;
        if (typeid.trim().length() > 0) {  // no interest on empty barcode
          try {
            // Only a positive value that fits in an int is forwarded. "0", "-5", " 12" and values
            // past the int range are dropped without a message. The raw text is what gets sent, so
            // "007" stays "007".
            int id = Integer.parseInt(typeid);
            if (id > 0) {
              // go directly to process it
              onIdEntered(typeid);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    });
    factory.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener () {
      @Override
      public void onClick (DialogInterface dialog, int which) {
        // cancelled
      };
    });
    factory.show ();
  }

  // triggered by the modal box or by a scan
  public void onIdEntered(String barcode) {
    // modeInfector: This infected is being scanned:
    // Modes other than infector and contact, such as send mode or mode 0, ignore the ID.
    if (mode==modeInfector) {
      // Stored before the server confirms it, so the check against the infector's own ID in
      // contact mode uses this value.
      infectorId=barcode;
      // check validity
      new ServerRequestTask().executeOnExecutor(executor, serverUrl + "unique.php?id=" + barcode); // see response method
    }
    else if (mode==modeContact) {  // scanning ONE of many connections
      // first check against recently scanned contacts
      // don't record contacts the same as I've got in my contact vector right now
      boolean proceedToCheck=true;
      // The infector's own ID is never recorded as a contact.
      if (barcode.equals(infectorId)) {
        updateScanButtons(true); // the infectors's buttons remain active
        ((TextView) findViewById(R.id.instruction_text)).setText(getString(R.string.OOPS_INFECTORS_ID));
        proceedToCheck=false;
      }
      else for (int i=0;i<contactIndex;i++) {
        if (contacts[i].equals(barcode)) {
          ((TextView) findViewById(R.id.instruction_text)).setText(getString(R.string.OOPS_SCANNED_ALREADY));
          updateScanButtons(true);
          proceedToCheck=false;
        }
      }
      // convert scanned QR to ID
      if (proceedToCheck) new ServerRequestTask().executeOnExecutor(executor, serverUrl + "not_yet_contacted.php?id=" + barcode); // see response method
    }

  }


  // extract the id from the scanned url and process it
  @Override
  public void onActivityResult(int requestCode, int resultCode, android.content.Intent intent) {
    String barcode=intent!=null?intent.getStringExtra("BARCODE"):null;
    boolean proceed=!(barcode==null||barcode.equals(""));
    if (proceed) {
      // strip bytes off
      if (barcode.contains("?id=")) {
        // Keeps everything after the first "?id=": "...?id=123" gives "123". Any parameters after
        // it stay attached.
        barcode=barcode.substring(barcode.indexOf("?id=")+4);
        onIdEntered(barcode);
      }
      else {
        ((TextView) findViewById(R.id.instruction_text)).setText(getString(R.string.INVALID_BARCODE));
        // As with a cancelled scan, an unreadable code puts the category back to unknown only for
        // an infector whose vaccine status is still unknown, and never in one-category games.
        if (!gameType.equals("N") && mode==modeInfector && vaccResult==5) category = 6;
        // refresh scan button, as it seems to break...
        updateScanButtons(true);
      }
    }
    else {
      ((TextView) findViewById(R.id.instruction_text)).setText(getString(R.string.SCAN_CANCELLED));
      // refresh scan button, as it seems to break...
      if (mode==modeInfector&& vaccResult==5) {
        // A cancelled scan clears the category only while the infector's vaccine status is still
        // unknown. A category set by the vaccine draw is kept.
        category = 6;
      }
      updateScanButtons(true);
    }

  }

  /**
   * Sets up the screen, restoring a saved state if there is one.
   *
   * @param Bundle savedInstanceState  Saved state.
   * @return void
   */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs=getSharedPreferences("epi_config", MODE_PRIVATE);
        // Falls back to a fixed default when nothing has been saved. onStop writes the current
        // value back.
        this.serverUrl = prefs.getString("server", "http://192.168.2.2/epi/");
        setContentView(R.layout.activity_main);

        TextView resetButton = (TextView) findViewById(R.id.reset_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetState();
            }
        });
        // send button
        ImageButton sendButton=(ImageButton) findViewById(R.id.send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // proceed with sending this list
                onScanOrSendClicked(category);
            }
        });
        ImageButton vaccButton=(ImageButton) findViewById(R.id.vacc_button);
        if (savedInstanceState!=null) {
            // restore screen from saved state
            mode=parseInt(savedInstanceState.getString("msg_mode"));
            category=parseByte(savedInstanceState.getString("current_category"));
            contactsToMake=parseInt(savedInstanceState.getString("contacts_to_make"));
            contactIndex=parseInt(savedInstanceState.getString("contact_card_no"));
            int lgth=parseInt(savedInstanceState.getString("contacts_lgth"));
            gameType=savedInstanceState.getString("game_type");
            vaccEfficacy=parseDouble(savedInstanceState.getString("vacc_eff"));
            vaccProportion=parseDouble(savedInstanceState.getString("vacc_prop"));
            vaccMultiplier=parseDouble(savedInstanceState.getString("vacc_mul"));
            vaccResult=Byte.parseByte(savedInstanceState.getString("vacc_result"));
            vaccinationEnabled=savedInstanceState.getBoolean("vacc_button_enabled");
            r0Point=parseDouble(savedInstanceState.getString("r0_poi"));
            r0Ceiling = parseInt(savedInstanceState.getString("r0_ceil"));
            r0Floor = parseInt(savedInstanceState.getString("r0_floor"));
            contacts =new String[lgth];
            if (savedInstanceState.getString("contacts")!=null) {
                String str = savedInstanceState.getString("contacts");
                // The saved form ends with a tab, and split drops trailing empty strings.
                // "12\t34\t" gives ["12","34"]. Unfilled slots were saved as the text "null", so
                // the count still matches lgth, and contactIndex keeps those slots from being
                // used.
                if (str!=null) System.arraycopy(str.split("\t"), 0, contacts, 0, lgth);
            }
            infectorId=savedInstanceState.getString("infector_id");
            serverUrl=savedInstanceState.getString("serverName");
            // re-gen ui
            vaccButton.setVisibility(View.INVISIBLE);
            ((TextView) findViewById(R.id.instruction_text)).setText(savedInstanceState.getString("instruction"));
            // As in the settings handler, refreshCategoryUi greys Send first, then updateSendButton
            // restores Send and the scan buttons for the restored mode.
            refreshCategoryUi();
            updateSendButton();
        }
        else {
            // first startup
            resetState();
        }

        TextView instructionText = (TextView) findViewById(R.id.instruction_text);
        Typeface tf = Typeface.createFromAsset(getAssets(),"BOOKOS.TTF");
        instructionText.setTypeface(tf);
        instructionText.setTextSize(30);  // data-dependent...
        // graphic stuff
        Typeface tfCalibri = Typeface.createFromAsset(getAssets(),"calibri.ttf");
        TextView cat1Label = (TextView)findViewById(R.id.cat1_label);
        cat1Label.setTypeface(tfCalibri, Typeface.BOLD);
        cat1Label.setTextSize(24);  // data-dependent...
        TextView cat2Label = (TextView)findViewById(R.id.cat2_label);
        cat2Label.setTypeface(tfCalibri, Typeface.BOLD);
        cat2Label.setTextSize(24);  // data-dependent...
        TextView unknownVaccLabel = (TextView)findViewById(R.id.unknown_vacc_label);
        unknownVaccLabel.setTypeface(tfCalibri, Typeface.BOLD);
        unknownVaccLabel.setTextSize(24);  // data-dependent...
        ImageButton scanButton_cat1 = (ImageButton) findViewById(R.id.scan_button_cat1);
        scanButton_cat1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onScanOrSendClicked((byte)1);
            }
        });
        ImageButton scanButton_cat2 = (ImageButton) findViewById(R.id.scan_button_cat2);
        scanButton_cat2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onScanOrSendClicked((byte)2);
            }
        });
        // A fresh start has no vaccine draw yet; a restore keeps the saved one.
        if (savedInstanceState==null) vaccResult=5;
        vaccButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVaccineButtonClicked();
            }
        });
        // type the id instead of scanning it
        ImageButton typeidButton_cat1 = (ImageButton) findViewById(R.id.typeid_button_cat1);
        typeidButton_cat1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTypeIdDialog(true); // true if category 1 item, == false if category 2
            }
        });
        // type the id instead of scanning it
        ImageButton typeidButton_cat2 = (ImageButton) findViewById(R.id.typeid_button_cat2);
        typeidButton_cat2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTypeIdDialog(false); // true if category 1 item, == false if category 2
            }
        });


    }
    public void onVaccineButtonClicked() {
        ImageButton vaccButton=(ImageButton) findViewById(R.id.vacc_button);
        // only works is unknown status
        if (vaccResult==5) {
            // A single draw per infector. With vaccProportion 0.3, about 30% of draws are
            // positive. The button is then disabled until the next reset or send.
            if (Math.random()<vaccProportion) vaccResult=1;  // +
            else vaccResult=2; // -
            if (vaccResult==1) {
                // Only vaccine games tie the category to the draw. Other games just show the
                // result icon.
                if (gameType.equals("V")) {
                    category = 1;  // cat2 button should be OFF - this one is ON
                    updateScanButtons(true);
                }
                vaccButton.setImageResource(R.drawable.vacc_yes);
                vaccButton.setEnabled(false);
            }
            else {
                if (gameType.equals("V")) {
                    category = 2;
                    updateScanButtons(true);
                }
                vaccButton.setImageResource(R.drawable.vacc_no);
                vaccButton.setEnabled(false);
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.update_check_menu) updateChecker.checkForUpdates(false);
        else if (item.getItemId() == R.id.server_url_menu) {
            AlertDialog.Builder  factory = new AlertDialog.Builder (this);
            factory.setTitle(getString(R.string.SET_SERVER_URL));
            factory.setMessage(getString(R.string.SERVER));
            final EditText urlInput = new EditText (this);
            urlInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
            urlInput.setText(serverUrl);
            factory.setView(urlInput);
            factory.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener () {
                @Override
                public void onClick (DialogInterface dialog, int which) {
                    serverUrl = urlInput.getEditableText().toString();
                    // Request URLs are built by appending file names to this base, so it must end
                    // in "/". A base ending in "epi" becomes "epi/". It is saved to preferences in
                    // onStop.
                    if (!serverUrl.endsWith("/")) serverUrl = serverUrl + "/"; // add trailing slash
                }
            });
            factory.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener () {
                @Override
                public void onClick (DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = factory.create();
            // show it
            alertDialog.show();
        }
        else if (item.getItemId() == R.id.about_menu) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder
                    .setTitle(getString(R.string.BARCODE_EPIDEMIC))
                    .setMessage(getString(R.string.SOFTWARE_VERSION)+": "+versionName)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // if this button is clicked, close the dialog
                            dialog.cancel();
                        }
                    })
            ;
            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            // show it
            alertDialog.show();
        }
        return true;
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("msg_mode", String.valueOf(mode));
        savedInstanceState.putString("current_category",String.valueOf(category));
        savedInstanceState.putString("contacts_to_make", String.valueOf(contactsToMake));
        savedInstanceState.putString("contact_card_no", String.valueOf(contactIndex));
        // Replaces a null list with an empty one so the length and join below work. This also
        // changes the field itself.
        if (contacts==null) contacts=new String[]{};
        savedInstanceState.putString("contacts_lgth", String.valueOf(contacts.length));
        savedInstanceState.putString("game_type", String.valueOf(gameType));
        savedInstanceState.putString("vacc_mul", String.valueOf(vaccMultiplier));
        savedInstanceState.putString("vacc_eff", String.valueOf(vaccEfficacy));
        savedInstanceState.putString("vacc_prop", String.valueOf(vaccProportion));
        savedInstanceState.putString("r0_poi", String.valueOf(r0Point));
        savedInstanceState.putString("r0_ceil", String.valueOf(r0Ceiling));
        savedInstanceState.putString("r0_floor", String.valueOf(r0Floor));
        savedInstanceState.putString("vacc_result", String.valueOf(vaccResult));
        savedInstanceState.putBoolean("vacc_button_enabled",vaccinationEnabled);

        // contacts is an array
        String acc="";
        // Tab-joined with a trailing tab, in the form onCreate splits back. A null slot is written
        // as the text "null".
        for (String s:contacts) acc=acc+s+"\t";
        savedInstanceState.putString("contacts", acc);
        savedInstanceState.putString("infector_id", infectorId);
        savedInstanceState.putString("serverName", serverUrl);
        savedInstanceState.putString("instruction",((TextView) findViewById(R.id.instruction_text)).getText().toString());
    }
    @Override
    protected void onStop() {
        super.onStop();
        SharedPreferences prefs = getSharedPreferences("epi_config", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("server", serverUrl);
        // apply writes asynchronously. onCreate reads this value on the next start.
        editor.apply();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Requests already handed over still run; the pool's threads then end.
        ((ThreadPoolExecutor) executor).shutdown();
    }
}
