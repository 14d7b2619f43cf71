package eu.evverix.remotecontrol.ehc602.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoUtils {

    public static String encryptMD5(String plainText) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        // getBytes uses the platform default charset, so non-ASCII input may hash differently on
        // another system.
        byte[] messageDigest = md.digest(plainText.getBytes());
        BigInteger number = new BigInteger(1, messageDigest);
        String hashtext = number.toString(16);

        // toString(16) drops leading zeros; padding back to 32 hex digits keeps MD5 output at a
        // fixed 128-bit width.
        while (hashtext.length() < 32) {
            hashtext = "0" + hashtext;
        }
        return hashtext;
    }

    public static boolean compareMD5(String candidate, String hashtext) {

        String hashCandidate = null;
        try {
                // getInstance() method is called with algorithm MD5
                MessageDigest md = MessageDigest.getInstance("MD5");

                // digest() method is called to calculate message digest
                //  of the input string returned as array of byte
                md.update(candidate.getBytes());
                byte[] messageDigest = md.digest();

                // Convert byte array into signum representation
                BigInteger no = new BigInteger(1, messageDigest);

                // Convert message digest into hex value
                hashCandidate = no.toString(16);
                while (hashCandidate.length() < 32) {
                    hashCandidate = "0" + hashCandidate;
                }

                // Case-sensitive compare against lower-case hex, so a stored hash written in upper
                // case never matches.
                return hashCandidate.equals(hashtext);

        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    public static String encryptSHA256(String plainText) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] messageDigest = md.digest(plainText.getBytes());
        BigInteger number = new BigInteger(1, messageDigest);
        String hashtext = number.toString(16);

        // SHA-256 is 64 hex digits, but only padding up to 32 is applied, so a digest whose top
        // byte is zero comes out shorter than 64.
        while (hashtext.length() < 32) {
            hashtext = "0" + hashtext;
        }
        return hashtext;
    }

    public static boolean compareSHA256(String candidate, String hashtext) {

        String hashCandidate = null;
        try {
            // getInstance() method is called with algorithm SHA-256
            MessageDigest md = MessageDigest.getInstance("SHA-256");

            // digest() method is called to calculate message digest
            //  of the input string returned as array of byte
            md.update(candidate.getBytes());
            byte[] messageDigest = md.digest();

            // Convert byte array into signum representation
            BigInteger no = new BigInteger(1, messageDigest);

            // Convert message digest into hex value
            hashCandidate = no.toString(16);
            // The same 32-digit padding as encryptSHA256, so its output matches what encryptSHA256
            // stores.
            while (hashCandidate.length() < 32) {
                hashCandidate = "0" + hashCandidate;
            }

            return hashCandidate.equals(hashtext);

        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }
}
