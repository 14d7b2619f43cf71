/*
 * Drains the shared alarm queue one alarm per timer tick. create() builds the single instance and
 * schedules it on a Timer. Each run() takes the first alarm from AlarmsList.get(), appends it to
 * the alarm log and, when mail is enabled in configuration, mails it to the recipients flagged for
 * alarms. With a 5000 ms period, ten queued alarms take about 50 seconds to drain. get() returns
 * null until create() has run. The private helpers build a form-encoded or JSON body and POST it
 * through HttpRequest.
 */
package eu.evverix.remotecontrol.ehc602.alarms;

import eu.evverix.remotecontrol.ehc602.comm.http.HttpRequest;
import eu.evverix.remotecontrol.ehc602.config.helpers.MailConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.SmtpHelper;
import eu.evverix.remotecontrol.ehc602.config.storage.json.MailDestItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.MailSection;
import eu.evverix.remotecontrol.ehc602.i18n.Messages;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.mail.MailSender;
import eu.evverix.remotecontrol.ehc602.mail.MailSenderFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class AlarmsManagerThread extends TimerTask {

    /**
     * Charset passed to every URLEncoder.encode call in sendHtml.
     */
    private static final String ENCODE = "UTF-8";

    // Instance of the AlarmsManagerThread class (Singleton Pattern)
    private static AlarmsManagerThread m_instance = null;

    /**
     * The first run starts 5 s after create(), then repeats every 5 s at a fixed rate, so at most
     * one queued alarm is handled per period.
     */
    private static final int THREAD_START_DELAY_TIME_MS = 5000;
    private static final int THREAD_PERIOD_TIME_MS = 5000;

    public static final String HTTP_KEY_CODE = "code"; //$NON-NLS-1$
    public static final String HTTP_KEY_DESCRIPTION = "descr"; //$NON-NLS-1$
    public static final String HTTP_KEY_TEXT = "text"; //$NON-NLS-1$

    /**
     * The Timer owns the background thread that executes run(); it is created together with the
     * singleton so exactly one schedule exists.
     */
    protected static Timer m_threadTimer = null;

    /**
     * Creates the instance of this class (Lazy Initialization).
     */
    public static void create() {
        // Lazy Initialization
        if (m_instance == null) {
            // Only the first call creates and schedules the task; later calls find m_instance set
            // and do nothing, so the alarm queue never gets a second consumer.
            m_instance = new AlarmsManagerThread();
            m_threadTimer = new Timer();
            m_threadTimer.scheduleAtFixedRate(m_instance, THREAD_START_DELAY_TIME_MS, THREAD_PERIOD_TIME_MS);

        }
    }

    /**
     * Gets the instance of this class.
     *
     * @return The instance of this class.
     */
    public static AlarmsManagerThread get() {
        // Returns null if create() has not been called yet.
        return m_instance;
    }

    /**
     * Initializes a new instance of this class.
     */
    protected AlarmsManagerThread() {
    }

    @Override
    public void run() {
        // extractFirst() throws NoSuchElementException on an empty list, so an idle tick ends
        // here. Catching everything also keeps an exception from escaping a TimerTask, which would
        // cancel the Timer and stop all later runs. The alarm is already removed before sending,
        // so a failed send is not retried.
        try {
            // Code to execute in parallel
            // If any alarms pending send the first one
            sendAlarm(AlarmsList.get().extractFirst());
        }
        catch (Exception e) {
        }
    }

    /**
     * Writes the specified alarm to the alarms log and, if mail is enabled, sends it by mail.
     *
     * @param alarm
     */
    public void sendAlarm(Alarm alarm) {
        // The log entry is written before any mail attempt. AlarmLog handles its own IOException,
        // so a log failure does not block the mail.
        AlarmLog.write(alarm);

        // Mail
        if (MailConfigurationHelper.get().isEnabled()) {
            sendAlarmMail(alarm);
        }
    }

    /**
     * Sends the alarm mail.
     *
     * @param alarm
     */
    public void sendAlarmMail(Alarm alarm) {
        MailSection cfg = MailConfigurationHelper.get();

        // Get the values from configuration
        String hostname;
        String smtp_service = cfg.getSmtp().getService();
        // A service code of 0 selects the fixed web relay endpoint as hostname. Any other code
        // uses the SMTP host from configuration, and the code is passed on to MailSenderFactory to
        // choose the sender.
        int smtpService = SmtpHelper.getSmtpService(smtp_service);
        if (smtpService == 0) {
            hostname = "http://www.mailrelay.example/iot/rest/sendMail.php"; //Web service for sendMail
        }
        else {
            hostname = cfg.getSmtp().getHost();

        }

        String username = cfg.getSmtp().getMail();

        String password = cfg.getSmtp().getPassword();
        int port = cfg.getSmtp().getPort();

        String from = cfg.getFromDescr();
        Vector<String> to = new Vector<String>();
        // A recipient is kept only if its address contains "@" and it is flagged to receive
        // alarms. For example, a valid address with sendAlarms false is skipped. If nothing
        // passes, dest is an empty array.
        for (MailDestItem rcpt: cfg.getTo()) {
            String rcpt_mail = rcpt.getMail();
            // Check if the address is valid
            if ((rcpt_mail.contains("@")) && (rcpt.isSendAlarms())) { //$NON-NLS-1$
                to.add(rcpt_mail);
            }
        }
        String[] dest = new String[to.size()];
        dest = to.toArray(dest);

        // Subject
        String subject = null;
        // The subject is a localized prefix followed by device and code, e.g. prefix + " boiler1
        // [E12]". Ceased alarms use a different message key, so the two kinds can be told apart.
        if (alarm.isCeased()) {
            subject = Messages.getString("ALRM.CeasedMailSubject") + " " + alarm.getDevice() + " [" + alarm.getCode() + "]"; //$NON-NLS-1$
        }
        else {
            subject = Messages.getString("ALRM.MailSubject") + " " + alarm.getDevice() + " [" + alarm.getCode() + "]"; //$NON-NLS-1$
        }

        // Message
        String text = alarm.getDescription();

        // Send
        MailSender mailSender = MailSenderFactory.getMailSender(smtpService, hostname, username, password, port);
        // When the factory returns null, no mail is sent and nothing is logged.
        if (mailSender != null)
            mailSender.sendMail(from, dest, subject, text);
    }

    /**
     * Each pair is prefixed with "&", so the body starts with "&". For example, key "k", ts "t",
     * vars {"code"} and vals {"E1"} give "&key=k&timestamp=t&code=E1". vals must have at least as
     * many entries as vars.
     */
    private void sendHtml(String hostname, String key, String ts, String[] vars,
            String vals[]) throws UnsupportedEncodingException {
        // Construct data
        StringBuffer data = new StringBuffer();

        data.append("&" + URLEncoder.encode("key", ENCODE) + "="
                + URLEncoder.encode(key, ENCODE));

        data.append("&" + URLEncoder.encode("timestamp", ENCODE) + "="
                + URLEncoder.encode(ts, ENCODE));

        for (int i = 0; i < vars.length; i++) {
            data.append("&");
            data.append(URLEncoder.encode(vars[i], ENCODE) + "="
                    + URLEncoder.encode(vals[i], ENCODE));
        }
        String s = new String(data);
        try {
            HttpRequest hrq = new HttpRequest();
            // The response is logged at level 1. An IOException is logged at level 4 and not
            // rethrown.
            hrq.sendPost("application/x-www-form-urlencoded", hostname, s);
            Logger.log("Send HTML alarm response: " + hrq.getResponse(), 1);
        }
        catch (IOException e) {
            Logger.log("Send HTML alarm exception", 4);
            Logger.logException(e);
        }

    }

    /**
     * Builds one JSON object by string concatenation, inserting the values verbatim between
     * quotes. For example, vars {"code","descr"} and vals {"E1","x"} give {"key": "k",
     * "timestamp": "t", "record": [{"code": "E1", "descr": "x"}]}.
     */
    private void sendJson(String hostname, String key, String ts, String[] vars,
            String vals[]) {
        String json = new String(""); //$NON-NLS-1$

        // Open record
        json += ("{\"key\": \"" + key + "\", ") +
                ("\"timestamp\": \"" + ts + "\", ");

        // Open records list
        json += ("\"record\": [{");

        // Fill records
        for (int i = 0; i < vars.length; i++) {
            json += "\"" + vars[i] + "\": \"" + vals[i] + "\"";
            // Adds a comma only between entries, so the last pair has no trailing separator.
            if (i < vars.length - 1) {
                json += ", ";
            }
        }

        // Close records
        json += "}";

        // Close the list
        json += "]}";

        // The asterisks mark the exact start and end of the body in the log line.
        Logger.log("JSON: *" + json + "*", 0);

        try {
            HttpRequest hrq = new HttpRequest();
            hrq.sendPost("application/json", hostname, json);
            Logger.log("Send JSON alarm response: " + hrq.getResponse(), 1);
        }
        catch (IOException e) {
            Logger.log("Send JSON alarm exception", 4);
            Logger.logException(e);
        }
    }
}
