/*
 * Handles login, logout, token authorization and password changes for accounts kept by
 * AccountConfigurationHelper, plus one-time codes sent by mail for password recovery. doLogin
 * first tries a pending one-time code and then the account's stored SHA-256 password, and returns
 * a Token string or null. The one shared instance holds at most one pending code, with its user,
 * its creation time and a flag set once it has been used to log in. requestOTP fills this state,
 * checkOnTimePassword reads it, and resetOTP clears it after a normal login, a password change or
 * a failed send. changePassword uses that flag and the account's change-password mark to choose
 * how the old password is verified.
 */
package eu.evverix.remotecontrol.ehc602.config.helpers;

import eu.evverix.remotecontrol.ehc602.config.storage.json.AccountItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.GeneralConfiguration;
import eu.evverix.remotecontrol.ehc602.config.storage.json.MailDestItem;
import eu.evverix.remotecontrol.ehc602.config.storage.json.MailSection;
import eu.evverix.remotecontrol.ehc602.config.storage.json.SmtpItem;
import eu.evverix.remotecontrol.ehc602.i18n.Messages;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.mail.MailSender;
import eu.evverix.remotecontrol.ehc602.mail.MailSenderFactory;
import eu.evverix.remotecontrol.ehc602.util.CryptoUtils;
import eu.evverix.remotecontrol.ehc602.web.api.Token;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Vector;

import org.apache.commons.lang3.RandomStringUtils;

public class LoginHelper {
    /**
     * Result codes of changePassword; NONE is also returned when the new password is null on the
     * menu path.
     */
    public static final int PWD_RESPONSE_NONE             = -1;
    public static final int PWD_RESPONSE_OK               = 0;
    public static final int PWD_RESPONSE_OLD_PWD_INVALID  = 1;
    public static final int PWD_RESPONSE_NEW_PWD_INVALID  = 2;
    public static final int PWD_RESPONSE_NEW_PWD_MISMATCH = 3;
    
    private static LoginHelper                            m_instance = null;
    
    private static final String RECOVERY_MAIL_FROM_DESCR = "EHC 602 password recovery";

    /**
     * Ten minutes; checkOnTimePassword compares whole elapsed seconds against it.
     */
    private static final long CONFIRM_CODE_TIME_VALIDITY_SEC = 600;

    private String                                        m_OTPUser             = null;
    private String                                        m_OnTimePassword       = null;
    private long                                          m_OTPTimestamp         = 0;
    /**
     * Set by a successful one-time login and held by the whole instance, so while it is true
     * checkAuthorization rejects every token, not only the one issued for that login.
     */
    private boolean                                       m_OnTimePasswordLoggedIn = false;
    
    
    /**
     * Creates the instance on first call; all pending-code state lives in this one instance.
     */
    public static LoginHelper get() {
        if (m_instance == null) {
            m_instance = new LoginHelper();
        }
        return m_instance;
    }

    protected LoginHelper() {
    }

    public String doLogin(String username, String password) {
        String token = null;
        Logger.log("Login user = " + username);
        // A pending one-time code is tried before the stored password, so the code works as a
        // password until it expires or is cleared.
        if (checkOnTimePassword(username, password)) {
            token = generateToken(username);
            Logger.log("User " + username + " logged in with OTP");
        } else {
            try {
                AccountItem accountItem = AccountConfigurationHelper.getAccount(username);
                if (accountItem != null) {
                    String passwordToCompare = accountItem.getPassword();
                    if (password != null) {
                        if (CryptoUtils.compareSHA256(password, passwordToCompare)) {
                            token = generateToken(username);
                            // A normal login drops any pending code, so a code requested earlier
                            // can no longer be used.
                            resetOTP();
                            Logger.log("User " + username + " logged in correctly");
                        } else {
                            Logger.log("Wrong password for user " + username, 3);
                        }
                    } else {
                        Logger.log("No password provided for user: " + username, 3);
                    }
                } else {
                    Logger.log("Invalid user: " + username, 3);
                }
            } catch(Exception e) {
                Logger.logException(e);
            }
        }
        return token;
    }

    public boolean logout(String username, String token) {
        boolean res = false;
        // Only the service user's token is removed; for any other name the token stays valid and
        // false is returned.
        if (username.equals(SystemPropertiesHelper.getServiceUser())) {
            Token.remove(token);
            res = true;
        }
        return res;
    }
    
    /**
     * A valid token is not authorized while a password change is pending or the user logged in with an OTP.
     */
    public boolean checkAuthorization(String token) {
        int i = 0;
        boolean result = Token.check(token);
        if (result == true) {
            // Uses the account named in the token, so the change mark set by setInitialPassword
            // blocks that user's tokens until a password change clears it.
            if (isChangePasswordRequest(Token.getUser(token))) {
                result = false;
            }
            if (m_OnTimePasswordLoggedIn == true) {
                result = false;
            }
        }
        return result;
    }

    public boolean checkToken(String token) {
        return Token.check(token);
    }
    
    public boolean isChangePasswordRequest(String username) {
        AccountItem accountItem = AccountConfigurationHelper.getAccount(username);
        if (accountItem != null) {
            if (accountItem.isChangePassword() == true) {
                Logger.log("Change password mandatory for user: " + username);
                return true;
            } else {
                return false;
            }
        }
        Logger.log("Account not found!");
        return false;
    }
    
    public boolean setInitialPassword(String password) {
        boolean result = false;
        try {
            // Marks the account so that the next login must change the password, which sends
            // changePassword through changePasswordFirstTime.
            setPassword(SystemPropertiesHelper.getServiceUser(), password, true);
            result = true;
        } catch (NoSuchAlgorithmException e) {
            Logger.logException(e);
        }
        return result;
    }

    public int changePassword(String username, String currentPassword, String newPassword) throws FileNotFoundException, IOException, NoSuchAlgorithmException {
        int result = LoginHelper.PWD_RESPONSE_NONE;
        Logger.log("Change password for user: "+username);
        AccountItem accountItem = AccountConfigurationHelper.getAccount(username);
        if (accountItem != null) {
            // Chooses how the current password is checked: after a one-time login it is checked
            // against the mailed code, with a pending change mark against the stored hash, and
            // otherwise not at all.
            if (isOTPLogin(username)) {
                result = this.changePasswordForOTP(accountItem, currentPassword, newPassword);
            } else {
                if (isChangePasswordRequest(username)) {
                    result = this.changePasswordFirstTime(accountItem, currentPassword, newPassword);
                } else {
                    result = this.changePasswordByMenu(accountItem, newPassword);
                }
            }
        } else {
            Logger.log("Account "+username+" is null", 3);
            // A missing account is reported as an invalid new password.
            result = LoginHelper.PWD_RESPONSE_NEW_PWD_INVALID;
        }
        return result;
    }

    private int changePasswordFirstTime(AccountItem accountItem, String currentPassword, String newPassword) {
        return this.compareOldPasswordAndChange(accountItem.getUserName(), currentPassword, newPassword, accountItem.getPassword());
    }
    
    private int changePasswordForOTP(AccountItem accountItem, String currentPassword, String newPassword) throws NoSuchAlgorithmException {
        // The code is hashed so that it can be compared by the same SHA-256 routine used for
        // stored passwords.
        return this.compareOldPasswordAndChange(accountItem.getUserName(), currentPassword, newPassword, CryptoUtils.encryptSHA256(m_OnTimePassword));
    }
    
    private int changePasswordByMenu(AccountItem accountItem, String newPassword) {
        int result = LoginHelper.PWD_RESPONSE_NONE;
        if (newPassword != null) {
            result = this.doChangePassword(accountItem.getUserName(), newPassword);
        }
        return result;
    }
    
    private int compareOldPasswordAndChange(String username, String currentPassword, String newPassword, String passwordToCompare) {
        int result = LoginHelper.PWD_RESPONSE_NONE;
        // A null current or new password is reported as a wrong old password.
        if (currentPassword != null && newPassword != null) {
            Logger.log("Compare with current password");
            if (CryptoUtils.compareSHA256(currentPassword, passwordToCompare)) {
                result = this.doChangePassword(username, newPassword);
            } else {
                Logger.log("Wrong password!", 3);
                result = LoginHelper.PWD_RESPONSE_OLD_PWD_INVALID;
            }
        } else {
            Logger.log("Invalid passwords!", 3);
            result = LoginHelper.PWD_RESPONSE_OLD_PWD_INVALID;
        }
        return result;
    }
    
    private int doChangePassword(String username, String newPassword) {
        int result = LoginHelper.PWD_RESPONSE_NONE;
        try {
            setPassword(username, newPassword, false);
            // Clearing the code also clears the one-time login flag, so checkAuthorization accepts
            // tokens again.
            this.resetOTP();
            result = LoginHelper.PWD_RESPONSE_OK;
        } catch (Exception e) {
            // Any failure while hashing or storing the new password is reported as MISMATCH.
            result = LoginHelper.PWD_RESPONSE_NEW_PWD_MISMATCH;
            Logger.logException(e);
        }
        return result;
    }
    
    /**
     * Sends a one-time confirmation code by mail; it stays valid for CONFIRM_CODE_TIME_VALIDITY_SEC seconds.
     */
    public boolean requestOTP(String username) throws FileNotFoundException {
        AccountItem accountItem = AccountConfigurationHelper.getAccount(username);
        if (accountItem != null) {
            String confirmCode = generateRandomCode();
            String subject = Messages.getDynamicString("RSTPWD.MailSubject", GeneralConfiguration.get().getGeneral().getSiteDescription());
            String message = Messages.getDynamicString("RSTPWD.MailText", confirmCode);
            // State is set only after at least one message is reported sent. A result of zero
            // clears any earlier code, while an exception from sendMailForRecovery leaves the
            // state unchanged.
            if (sendMailForRecovery(subject, message) > 0) {
                m_OnTimePassword = confirmCode;
                m_OTPUser = username;
                // Start of the validity window that checkOnTimePassword measures.
                m_OTPTimestamp = System.currentTimeMillis();
                return true;
            }
            this.resetOTP();
        }
        return false;
    }

    private String generateToken(String username) {
        Token token = new Token();
        return token.generate(username);
    }

    /**
     * Returns what MailSender.sendMail reports, or zero when the SMTP service type is unknown
     * (-1). Throws FileNotFoundException when no recipient qualifies or no sender can be built.
     */
    private int sendMailForRecovery(String subject, String content) throws FileNotFoundException {
        int result = 0;
        MailSection mail = MailConfigurationHelper.get();
        SmtpItem smtpItem = mail.getSmtp();
        int serviceType = SmtpHelper.getSmtpService(smtpItem.getService());
        if (serviceType != -1) {
            String serviceUrl = null;
            // Service type 0 posts to a fixed web service address; any other known type uses the
            // configured SMTP host.
            if (serviceType == 0) {
                serviceUrl = "http://mail-service.example/iot/rest/sendMail.php";
            } else {
                serviceUrl = smtpItem.getHost();
            }
            String from = smtpItem.getMail();
            String password = smtpItem.getPassword();
            int port = smtpItem.getPort();
            Vector<String> recipients = new Vector<String>();
            for (MailDestItem mailDest : mail.getTo()) {
                String recipient = mailDest.getMail();
                // A recipient gets the code only if the address contains "@" and the
                // password-recovery option is set.
                if (recipient.contains("@")) {
                    if (mailDest.isSendPasswordRecovery()) {
                        recipients.add(recipient);
                    }
                }
            }
            if (recipients.size() >= 1) {
                String[] recipientsArr = recipients.toArray(new String[recipients.size()]);
                MailSender mailSender = MailSenderFactory.getMailSender(serviceType, serviceUrl, from, password, port);
                if (mailSender != null) {
                    result = mailSender.sendMail(LoginHelper.RECOVERY_MAIL_FROM_DESCR, recipientsArr, subject, content);
                } else {
                    throw new FileNotFoundException("Invalid mail service!");
                }
            } else {
                throw new FileNotFoundException("Recovery email not configured");
            }
        } else {
            result = 0;
        }
        return result;
    }

    private boolean checkOnTimePassword(String username, String password) {
        if (m_OnTimePassword != null) {
            if (m_OTPUser != null) {
                if (username.equals(m_OTPUser)) {
                    if (password.equals(m_OnTimePassword)) {
                        if (m_OTPTimestamp != 0) {
                            // Elapsed time is cut to whole seconds: 600 999 ms gives 600 and still
                            // passes, while 601 000 ms gives 601 and clears the code.
                            long confirmCodeTimeSecEllapsed = (System.currentTimeMillis() - m_OTPTimestamp) / 1000;
                            if (confirmCodeTimeSecEllapsed > LoginHelper.CONFIRM_CODE_TIME_VALIDITY_SEC) {
                                this.resetOTP();
                                return false;
                            }
                            // Success is recorded only as a one-time login; the code stays
                            // pending, so it can be used again until it expires or is cleared.
                            m_OnTimePasswordLoggedIn = true;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public void resetOTP() {
        m_OnTimePasswordLoggedIn = false;
        m_OTPUser = null;
        m_OnTimePassword = null;
        m_OTPTimestamp = 0;
    }

    public boolean isOTPLogin(String user) {
        return m_OnTimePasswordLoggedIn;
    }
    
    public boolean confirmCodeSent() {
        // True while a code is pending, even after its ten minutes have passed, because expiry is
        // only checked at login.
        if (m_OnTimePassword != null) {
            return true;
        } else {
            return false;
        }
    }

    private String generateRandomCode() {
        // Ten characters of letters and digits from the full character range, drawn with
        // SecureRandom.
        return RandomStringUtils.random(10, 0, 0, true, true, null, new SecureRandom());
    }

    private void setPassword(String username, String password, boolean changePasswordRequest) throws NoSuchAlgorithmException {
        AccountItem accountItem = AccountConfigurationHelper.getAccount(username);
        // An unknown username leaves everything unchanged and throws nothing.
        if (accountItem != null) {
            accountItem.setPassword(CryptoUtils.encryptSHA256(password));
            // The flag decides whether the next login must change the password: true from
            // setInitialPassword, false after any change.
            accountItem.setChangePassword(changePasswordRequest);
            AccountConfigurationHelper.updateAccount(accountItem);
        }
    }
}
