/*
 * Runs RSA over a grid of key lengths and messages and prints the outcome of each case rather than
 * asserting. For each length it builds a fresh RSA and calls init, skipping lengths that init
 * rejects. It then reports the modulus length and round-trips the keys through exportKeys and
 * importKeys. Last, it encrypts and decrypts every message, catching the exceptions that encrypt
 * throws for null, empty or oversized input.
 */
package com.galrivik.crypto.rsa;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

/**
 * A class to run unit tests for RSA.java.
 */
public class RSAUnitTests {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // unit testing.
        int[] keyLengths = { 1023, 1024, 1025, 2048, 4095, 4096, 4097 };
        // The null and empty messages exercise the NullPointerException and
        // IllegalArgumentException checks in encrypt(String). The long strings test the size
        // limit, n.bitLength()/8 - 11 bytes, which is 117 for a 1024-bit modulus and 245 for a
        // 2048-bit one.
        String[] messages = {
            null, "", "asdf",
            "128bytesofinputaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa",
            "256bytesofinputaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa"
        };
        // init rejects 1023 and 4097 because they fall outside 1024 to 4096. For 1025, init draws
        // a 512-bit p and a 513-bit q.
        for (int keyLength : keyLengths) {
            RSA myRSA = new RSA();
            try {
                System.out.print("Generating " + keyLength + "-bit modulus key pair...");
                myRSA.init(keyLength);
            } catch (IllegalArgumentException e) {
                System.err.println(e.getMessage());
                System.out.println();
                continue;
            }
            System.out.println("done. Maximum block size is " + myRSA.getMaximumBlockSize() + ".");
            
            if (myRSA.getModulusLength() != keyLength) {
                System.err.println("Generated modulus n is " + myRSA.getModulusLength() + " bits long." 
                        + " This does not match the desired key length!");
            }
            else {
                System.out.println("Generated modulus n is " + myRSA.getModulusLength() + " bits long.");
            }
            // importKeys returns true only if d, e or n differs from the values already held, so a
            // faithful round trip returns false.
            if (myRSA.importKeys(myRSA.exportKeys())) {
                System.err.println("KeyPair import/export caused a key value to change.");
            }
            for(String message : messages){
                try {
                    String ct = myRSA.encrypt(message);
                    String pt = myRSA.decrypt(ct);
                    
                    System.out.println("Msg = " + message);
                    System.out.println("CT  = " + ct);
                    System.out.println("PT  = " + pt);
                    
                    if(pt.equals(message)) {
                        System.out.println("Test passed: D(E(M)) == M");
                    }
                    else {
                        System.err.println("Test FAILED: D(E(M)) != M");
                    }
                } catch (IllegalArgumentException e) {
                    System.err.println(e.getMessage());
                } catch (NullPointerException e) {
                    System.err.println(e.getMessage());
                } finally {
                    // Flushing both streams after each message keeps that message's error and
                    // normal lines together.
                    System.out.flush();
                    System.err.flush();
                }
            }
            System.out.println();
        }
    }
}
