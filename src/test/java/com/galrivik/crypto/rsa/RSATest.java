/*
 * Drives RSA and RSAUnitTests through their main methods with scripted standard input, captures
 * everything they print, and counts or matches expected lines. Other tests call RSA's constructors
 * and its encrypt, decrypt, export and import methods directly. The run helper restores System.in,
 * out and err in a finally block, so one test's redirection never leaks into the next. The count
 * helper matches whole lines exactly, so expected text must include every space.
 */
package com.galrivik.crypto.rsa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Tests of RSA's command-line and interactive modes, the RSAUnitTests sweep,
 * and the key, padding and key import rules they rely on.
 */
class RSATest {

    /**
     * Runs a main method with the given standard input.
     * @return what it printed to System.out and System.err, in order.
     */
    private static String run(String stdin, Executable main) throws Throwable {
        InputStream in = System.in;
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on, and System.out and System.err share this one buffer, so their output
        // keeps the order in which it was written.
        PrintStream both = new PrintStream(printed, true, StandardCharsets.UTF_8);
        System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
        System.setOut(both);
        System.setErr(both);
        try {
            main.execute();
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
        // Decoding with the same UTF-8 charset the stream wrote with lets non-ASCII output such as
        // "grüße ☃" compare equal.
        return printed.toString(StandardCharsets.UTF_8);
    }

    private static long count(String printed, String line) {
        // String.lines splits on \n, \r or \r\n, so line endings do not matter, but each line must
        // match exactly.
        return printed.lines().filter(line::equals).count();
    }

    @Test
    void commandLineModeRoundTripsEachMessage() throws Throwable {
        String printed = run("", () -> RSA.main(new String[] { "hello", "x".repeat(118), "grüße ☃" }));
        // The 118-byte argument is one byte over the 117 limit, so only two of the three arguments
        // reach a passing round trip.
        assertEquals(1, count(printed, "Inputs should be <=117 bytes in length."));
        assertEquals(1, count(printed, "plaintext  = hello"));
        assertEquals(1, count(printed, "plaintext  = grüße ☃"));
        assertEquals(2, count(printed, "Test passed: D(E(M)) == M"));
    }

    @Test
    void interactiveModeWithGeneratedKeys() throws Throwable {
        // The scripted answers are Y for generated keys, then "abc", an empty line, a 118-byte
        // line and "hi there".
        String printed = run("Y\nabc\n\n" + "x".repeat(118) + "\nhi there\n", () -> RSA.main(new String[0]));
        assertEquals(1, count(printed, "Using default modulus of 1024 bits."));
        assertTrue(printed.contains("Message is too long using 1024-bit modulus"), printed);
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences even when the text ends with the phrase.
        assertEquals(3, printed.split("Message to encrypt M = ", -1).length - 1);
        assertTrue(printed.endsWith("M = D(C) = C^d mod n = hi there\n"), printed);
    }

    @Test
    void interactiveModeWithOwnKeysTakesTheTextbookPath() throws Throwable {
        // "seventeen" is not a number, so the exponent prompt appears a second time before 17, 61
        // and 53 are read.
        String printed = run("n\nseventeen\n17\n61\n53\nAB\nA\n", () -> RSA.main(new String[0]));
        assertEquals(2, printed.split("RSA encryption exponent, e = ", -1).length - 1);
        // With p = 61 and q = 53, (p-1)(q-1) = 3120, and 17 * 2753 = 46801 = 15 * 3120 + 1, so
        // 2753 is the inverse of 17.
        assertTrue(printed.contains("n = p*q = 3233\nd = 2753\n"), printed);
        assertTrue(printed.contains("Message is too long using 12-bit modulus"), printed);
        // 65^17 mod 3233 = 2790, Base64 of its bytes 0x0A 0xE6.
        assertTrue(printed.endsWith("C = E(M) = M^e mod n = CuY=\nM = D(C) = C^d mod n = A\n"), printed);
    }

    @Test
    void sweepProgramRefusesOutOfRangeLengthsAndRoundTrips() throws Throwable {
        String printed = run("", () -> RSAUnitTests.main(new String[0]));
        assertTrue(printed.contains("Key length (1023) too short."), printed);
        assertTrue(printed.contains("Key length (4097) too large."), printed);
        // asdf at every length, 128 bytes from 2048 bits, 256 bytes from 4095 bits.
        assertEquals(10, count(printed, "Test passed: D(E(M)) == M"));
        assertFalse(printed.contains("Test FAILED"), printed);
    }

    @Test
    void keyGenerationGivesExactOddLengthAndBlockSize() {
        RSA rsa = new RSA(1025);
        assertEquals(1025, rsa.getModulusLength());
        // Integer division drops the odd bit: 1025 / 8 = 128, and 128 - 11 = 117.
        assertEquals(1025 / 8 - 11, rsa.getMaximumBlockSize());
    }

    @Test
    void paddedEncryptionRules() {
        RSA rsa = new RSA(1024);
        String largest = "x".repeat(rsa.getMaximumBlockSize());
        assertEquals(largest, rsa.decrypt(rsa.encrypt(largest)));
        assertThrows(IllegalArgumentException.class, () -> rsa.encrypt(largest + "x"));
        // Decryption must be given the same charset that was used to encrypt.
        String utf16 = rsa.encrypt("grüße", StandardCharsets.UTF_16);
        assertEquals("grüße", rsa.decrypt(utf16, StandardCharsets.UTF_16));
        assertThrows(NullPointerException.class, () -> rsa.encrypt((String) null));
        assertThrows(IllegalArgumentException.class, () -> rsa.encrypt(""));
        // The two ciphertexts are expected to differ, so the padding must add randomness.
        assertNotEquals(rsa.encrypt("same"), rsa.encrypt("same"));
    }

    @Test
    void textbookEncryptionWithGivenKeys() {
        RSA given = new RSA(BigInteger.valueOf(17), BigInteger.valueOf(61), BigInteger.valueOf(53),
                BigInteger.valueOf(2753), BigInteger.valueOf(3233));
        assertEquals("A", given.decryptNonstandard(given.encryptNonstandard("A")));
        // With p = 7 and q = 13, (p-1)(q-1) = 72 shares the factor 3 with e = 3, and construction
        // is expected to throw.
        assertThrows(IllegalArgumentException.class,
                () -> new RSA(BigInteger.valueOf(3), BigInteger.valueOf(7), BigInteger.valueOf(13)));
    }

    @Test
    void keysImportAndExport() throws Exception {
        RSA rsa = new RSA(1024);
        KeyPair pair = rsa.exportKeys();
        // Importing the pair this instance already holds returns false, while a fresh RSA()
        // accepts it and returns true.
        assertFalse(rsa.importKeys(pair));
        assertTrue(new RSA().importKeys(pair));
        assertEquals("moved", new RSA(pair).decrypt(rsa.encrypt("moved")));
        assertThrows(NullPointerException.class, () -> new RSA((KeyPair) null));
        KeyPair ec = KeyPairGenerator.getInstance("EC").generateKeyPair();
        // An elliptic-curve pair is not RSA and is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> rsa.importKeys(ec));
    }
}
