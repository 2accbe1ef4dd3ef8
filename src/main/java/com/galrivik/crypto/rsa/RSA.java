package com.galrivik.crypto.rsa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import org.apache.commons.codec.Charsets;
import org.apache.commons.codec.binary.Base64;

/**
 * <p>This class represents a textbook RSA cryptosystem with a simple
 * PKCS #1 v1.5 style padding.
 * 
 * <p>This class is substantially incomplete, and not at all secure.
 * It cannot sign or verify signatures. It uses String as an I/O type.
 * 
 * <p>In addition to the fundamental RSA encryption and decryption functions
 * this file also provides key importing and exporting functions for 
 * java.security and Apache Commons Base64 binary conversions.
 */
public class RSA {
    private BigInteger e; // encryption exponent.
    private BigInteger d; // decryption exponent.
    private BigInteger n; // modulus.
    private BigInteger p; // prime #1.
    private BigInteger q; // prime #2.
    
    /**
     * Default constructor where we just supply e.
     */
    public RSA() {
        // e = 65537, a common public exponent.
        e = new BigInteger("65537");
    }
    
    /**
     * Simple constructor calls default constructor and generates
     * key modulus of arbitrary desired length.
     * @param keyLength the desired modulus of the RSA pair.
     */
    public RSA(int keyLength) {
        this();
        init(keyLength);
    }

    /**
     * Alternate constructor that uses existing keys generated externally.
     * @param kp A KeyPair containing RSA keys.
     */
    public RSA(KeyPair kp) {
        importKeys(kp);
    }
    
    /**
     * Supply all RSA cryptographic paramaters. No values are verified.
     * @param e Encryption exponent.
     * @param p First prime number.
     * @param q Second prime number.
     * @param d Decryption exponent.
     * @param n Modulus.
     */
    public RSA(BigInteger e, BigInteger p, BigInteger q, BigInteger d, BigInteger n) {
        this.e = e;
        this.d = d;
        this.n = n;
        this.p = p;
        this.q = q;
    }

    /**
     * Supply all RSA cryptographic paramaters. The constructor verifies
     * gcd(e, phi(pq)) == 1, but does not check if p and q are 
     * probably or absolutely prime.
     * @param e Encryption exponent.
     * @param p First prime number.
     * @param q Second prime number.
     */
    public RSA(BigInteger e, BigInteger p, BigInteger q) {
        this.e = e;
        this.p = p;
        this.q = q;
        
        if (testGCD(e, p, q)) {
            n = p.multiply(q);
            // Calculate the decryption key.
            d = e.modInverse(phi(p, q));
        }
        else {
            throw new IllegalArgumentException("φ(p,q) is not relatively prime to e.");
        }
    }
    
    public static String CIPHER = "RSA/ECB/PKCS1Padding";
    public static String PKCS_VERSION = "1v1.5";
    private static int MINIMUM_PADDING_BYTES = 11;

    /**
     * Generate e, d, and n.
     * @param keyLength
     * @return the number of prime pairs generated to reach keyLength.
     */
    public int init(int keyLength) {
        BigInteger p = null;    // P, first prime factor.
        BigInteger q = null;    // Q, second prime factor.
        int keysGenerated = 0;  // statistical counter.
        
        SecureRandom random = new SecureRandom();
        
        if (keyLength < 1024) {
            throw new IllegalArgumentException("Key length (" + keyLength + ") too short.");
        }
        else if (keyLength > 4096) {
            throw new IllegalArgumentException("Key length (" + keyLength + ") too large.");
        }
        
        do {
           p = BigInteger.probablePrime(keyLength/2, random);
           q = BigInteger.probablePrime(keyLength/2+keyLength%2, random); // include extra bit if keyLength==odd
           n = p.multiply(q);               // Generate the modulus.
           keysGenerated++;
        // If n is too short, then we discard our work and start over.
        // If gcd(e, phi(p)*phi(q)) != 1 then we have to start over, too.
        // If n <= e we start over as well.
        } while (n.bitLength() < keyLength ||
                 !testGCD(e, p, q) ||
                  n.compareTo(e) < 1);
        
        // Calculate the decryption key.
        // d = e^-1 * mod phi.
        d = e.modInverse(phi(p, q));
        
        // Now that we've actually finished generating n we can keep a copy
        // of the primes.
        this.p = p;
        this.q = q;
        
        return keysGenerated;
    }
    
    /**
     * Returns the length of the key modulus.
     * @return the bit length of n, or 0 if n is not set.
     */
    public int getModulusLength() {
        int length = 0;
        if (n != null) {
            length = n.bitLength();
        }
        return length;
    }
    
    /**
     * Obtains the maximum block length that a message can be divided into
     * and still be encrypted.
     * @return n.bitLength()/8 - 11, or 0 if n is not set.
     */
    public int getMaximumBlockSize() {
        int max = 0;
        if (n != null) {
            max = (n.bitLength()/8 - MINIMUM_PADDING_BYTES);
        }
        return max;
    }

    /**
     * Slightly less fundamental method: Converts from BigInteger to Java's
     * standard java.security API.
     * @return A KeyPair instance representing this instanace.
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.spec.InvalidKeySpecException
     */
    public KeyPair exportKeys() throws NoSuchAlgorithmException, 
        InvalidKeySpecException {
        KeyFactory kf = KeyFactory.getInstance("RSA");
        PrivateKey privateKey = kf.generatePrivate(new RSAPrivateKeySpec(n, d));
        PublicKey publicKey = kf.generatePublic(new RSAPublicKeySpec(n, e));
        KeyPair kp = new KeyPair(publicKey, privateKey);
        return kp;
    }

/**
     * Sets this class's memorized e, d, and n values.
     * @param kp A KeyPair instance to import.
     * @return true if one or more of e, d, or n changed.
     */
    public boolean importKeys(KeyPair kp) {
        boolean valueChanged = false;
        
        if (kp == null) {
            throw new NullPointerException("KeyPair cannot be null.");
        }
        
        if (!(kp.getPrivate() instanceof RSAPrivateKey) ||
            !(kp.getPublic() instanceof RSAPublicKey)) {
            throw new IllegalArgumentException("Keys in pair are not RSA keys.");
        }
        
        RSAPrivateKey privateKey = (RSAPrivateKey) kp.getPrivate();
        RSAPublicKey publicKey = (RSAPublicKey) kp.getPublic();
        
        BigInteger myD = privateKey.getPrivateExponent();
        BigInteger myE = publicKey.getPublicExponent();
        BigInteger myN = privateKey.getModulus();
        
        if (!myD.equals(d)) {
            valueChanged = true;
            d = myD;
        }
        if (!myE.equals(e)) {
            valueChanged = true;
            e = myE;
        }
        if (!myN.equals(n)) {
            valueChanged = true;
            n = myN;
        }
        
        return valueChanged;
    }

    /**
     * Calculate Euler's totient function of the product of two primes p and q.
     * Notice that because p and q are primes here that this is equivelent to
     * <code>(p-1)*(q-1)</code>.
     * @param p One of the factors to a product n=p*q.
     * @param q The other of the factor to a product n=p*q.
     * @return φ(n)
     */
    private BigInteger phi(BigInteger p, BigInteger q) {
        BigInteger phi = ((p.subtract(BigInteger.ONE))
                .multiply(q.subtract(BigInteger.ONE)));
        return phi;
    }
    
    /**
     * Check if gcd(e, phi(p,q)) == 1;
     * @param e an encryption exponent.
     * @param p one of the first factors to n.
     * @param q the other prime factor to n.
     * @return true if gcd(e, phi(p,q)) == 1;
     */
    private boolean testGCD(BigInteger e, BigInteger p, BigInteger q) {
        if (e == null || p== null || q == null) {
            throw new NullPointerException("Null parameter.");
        }
        
        BigInteger gcd = e.gcd(phi(p, q));
        boolean result = gcd.compareTo(BigInteger.ONE) == 0;
        
        if (!result) {
            System.err.println("Values of e and n are not coprime!");
            System.err.println("gcd(e, φ(p)*φ(q)) == " + gcd);
        }

        return result;
    }
    
    /**
     * Encrypt a message using the specified e and n.
     * @param message the plain-text message to encrypt.
     * @param e the encryption exponent.
     * @param n the modulus.
     * @return c = m^e mod n
     */
    private BigInteger encrypt(BigInteger message, BigInteger e, BigInteger n) {
        
        if (message == null || e == null || n == null) {
            throw new NullPointerException("Null parameter.");
        }
        
        // Message and key values are expected to be positive.
        assert message.compareTo(BigInteger.ZERO) > 0;
        assert e.compareTo(BigInteger.ZERO) > 0;
        assert n.compareTo(BigInteger.ZERO) > 0;
        
        BigInteger ct = message.modPow(e, n);
        
        return ct;
    }
    
    /**
     * PKCS #1 v1.5 padded String interface for encryption.
     * @param plaintext Message to encrypt.
     * @param charset Character set encoding.
     * @return Encrypted text.
     */
    public String encrypt(String plaintext, Charset charset) {
        byte[] bytes = plaintext.getBytes(charset);
        if (bytes.length > this.getMaximumBlockSize()) {
            throw new IllegalArgumentException("Cannot encrypt " + bytes.length + "-byte input. "
                    + "Maximum block size is " + this.getMaximumBlockSize() + " bytes for a "
                    + this.getModulusLength() + "-bit modulus.");
        }
        BigInteger pt = new BigInteger(addPadding(bytes));
        String ct = new String(Base64.encodeBase64(
            encrypt(pt, e, n).toByteArray()));
        return ct;
    }
    
    /**
     * Textbook (non-padded) RSA encryption using only Apache Commons for binary
     * encoding and UTF-8 charset (compatible with ASCII). However, this method
     * does not guarantee confidentiality and should be used for demonstration
     * purposes only.
     * @param plaintext Message to encrypt.
     * @return ciphertext.
     */
    public String encryptNonstandard(String plaintext) {
        BigInteger pt = new BigInteger(plaintext.getBytes(Charsets.UTF_8));
        String ct = new String(Base64.encodeBase64(encrypt(pt, e, n).toByteArray()));
        return ct;
    }
    
    /**
     * Decrypt a ciphertext using RSA. Corresponds to D(E(M)) from
     * the RSA standard and calculates M = C^d mod n.
     * @param ciphertext c to decrypt.
     * @param d the decryption key.
     * @param n the modulus
     * @return the plaintext corresponding to the ciphertext.
     */
    private BigInteger decrypt(BigInteger ciphertext, BigInteger d, BigInteger n) {
        if (ciphertext == null || d == null || n == null) {
            throw new NullPointerException("Null parameter.");
        }
        
        // Ciphertext and key values are expected to be positive.
        assert ciphertext.compareTo(BigInteger.ZERO) > 0;
        assert d.compareTo(BigInteger.ZERO) > 0;
        assert n.compareTo(BigInteger.ZERO) > 0;
        
        BigInteger pt = ciphertext.modPow(d, n);
        
        return pt;
    }
    
    /**
     * Textbook RSA decryption with padding referenced from RFC 2313.
     * @param ciphertext Encrypted message to decrypt.
     * @param charset Character set encoding.
     * @return Plaintext.
     */
    public String decrypt(String ciphertext, Charset charset) {
        BigInteger ct = new BigInteger(Base64.decodeBase64(ciphertext));
        String pt = new String(removePadding(decrypt(ct, d, n).toByteArray()),
            charset);
        return pt;
    }
    
    /**
     * Textbook RSA decryption with padding referenced from RFC 2313. Uses UTF-8.
     * @param ciphertext Encrypted message to decrypt.
     * @return Plaintext.
     */
    public String decrypt(String ciphertext) {
        return decrypt(ciphertext, Charsets.UTF_8);
    }
    
    /**
     * Textbook (non-padded) RSA decryption.
     * However, this method does not guarantee confidentiality and should be
     * used for demonstration purposes only.
     * @param ciphertext Encrypted message to decrypt.
     * @return Plaintext.
     */
    public String decryptNonstandard(String ciphertext) {
        BigInteger ct = new BigInteger(Base64.decodeBase64(ciphertext));
        String pt = new String(decrypt(ct, d, n).toByteArray(),
            Charsets.UTF_8);
        return pt;
    }
    
    /**
     * Public interface to padded RSA encryption using UTF-8.
     * Precondition: the message-to-encrypt is not null or empty.
     * @param m the message to encrypt.
     * @return the encrypted ciphertext.
     */
    public String encrypt(String m) {
        if (m == null) {
            throw new NullPointerException("Cannot encrypt null string.");
        }
        if (m.length() == 0) {
            throw new IllegalArgumentException("Cannot encrypt empty string.");
        }
        return encrypt(m, Charsets.UTF_8);
    }
    
    /**
     * Adds random padding bytes to a byte array in compliance with
     * PKCS #1, public-key block type 2. Precondition: the input
     * does not exceed this.getMaximumBlockSize() bytes in length.
     * @param input The byte[] to pad.
     * @return Padded plaintext.
     */
    private byte[] addPadding(byte[] input) {
        final byte ZERO = 0x00;
        final byte BT = 0x02;
        assert input.length <= this.getModulusLength()/8;
        ByteBuffer buf = ByteBuffer.allocate(this.getModulusLength()/8);
        buf.put(ZERO);
        buf.put(BT);
        buf.put(nonZeroRandomByteArray(this.getModulusLength()/8-3-input.length));
        buf.put(ZERO);
        buf.put(input);

        return buf.array();
    }
    
    /**
     * Remove padding from a byte[].
     * Precondition: output is the padded block without its leading zero byte,
     * i.e. getModulusLength()/8 - 1 bytes in length.
     * @param output A byte[] to remove PKCS #1 v1.5 padding from.
     * @return De-padded input as byte[].
     * @throws IllegalArgumentException if no zero byte ends the padding.
     */
    private byte[] removePadding(byte[] output) {
        byte[] message = null;
        assert output.length == this.getModulusLength()/8 - 1;
        // Skip the block type byte and the minimum of 8 padding bytes.
        for (int i = 9; message == null && i < output.length; i++) {
            if (output[i] == 0x00) {
                // this is a non-inclusive range.
                message = Arrays.copyOfRange(output, i + 1, output.length); 
            }
        }
        if (message == null) {
            throw new IllegalArgumentException("Invalid padding: no zero byte ends it.");
        }
        return message;
    }

    /**
     * Generates a byte[] with non-zero values. PKCS #1 v1.5 
     * section 8.1 2(b) requires nonzero entries.
     * @param length The desired byte[].length
     * @return a byte[] containing only non-zero values.
     */
    private byte[] nonZeroRandomByteArray(int length) {
        byte[] array = new byte[length];
        SecureRandom random = new SecureRandom();
        random.nextBytes(array);
        for (int i = 0; i < length; i++) {
            // Redraw zero bytes until they are non-zero.
            while (array[i] == 0) array[i] = (byte) random.nextInt(256);
        }
        return array;
    }

    protected BigInteger getE() {
        return e;
    }
    
    protected BigInteger getD() {
        return d;
    }

    protected BigInteger getN() {
        return n;
    }
    
    protected BigInteger getP() {
        return p;
    }
    
    protected BigInteger getQ() {
        return q;
    }

    /**
     * Run-time entry point.
     * @param args
     */
    public static void main(String[] args) {
        
        if (args.length == 0) {
            interactive();
        }
        else {
            RSA rsa = new RSA();
            rsa.init(1024);
            for (String message : args) {
                if (message.getBytes(Charsets.UTF_8).length > rsa.getMaximumBlockSize()) {
                    System.err.println("Inputs should be <=" + rsa.getMaximumBlockSize() + " bytes in length.");
                    continue;
                }
                System.out.println("original   = " + message);
                String ct = rsa.encrypt(message);
                String pt = rsa.decrypt(ct);
                System.out.println("ciphertext = " + ct);
                System.out.println("plaintext  = " + pt);
                if(pt.equals(message)) {
                    System.out.println("Test passed: D(E(M)) == M");
                }
                else {
                    System.err.println("Test FAILED: D(E(M)) != M");
                }
            }
        }
    }

    /**
     * Prompt for RSA keys and a message.
     */
    private static void interactive() {
        int keyLength = 1024;
        String pt = null;
        String ct = null;
        String message = null;
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        System.out.print("Generate keys automatically? (Y/n) ");
        String generateKeys = null;
        try {
            generateKeys = input.readLine();
        } catch (IOException ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        RSA myRSA;
        if(generateKeys.length() > 0 && 
           generateKeys.startsWith("n")){
            BigInteger e = getRSAParameter("RSA encryption exponent, e = ", input);
            BigInteger p = getRSAParameter("Prime number p = ", input);
            BigInteger q = getRSAParameter("Prime number q = ", input);
            myRSA = new RSA(e,p,q);
            System.out.println("n = p*q = " + myRSA.getN());
            System.out.println("d = " + myRSA.getD());
        }
        else {
            System.out.print("RSA key length? (1024) ");
            try {
                String line = input.readLine();
                int length = line.length() > 0 ? Integer.parseInt(line) : 1024;
                if (length < 1024 || length > 4096) {
                    throw new NumberFormatException("Key length (" + length + ") is not from 1024 to 4096 bits.");
                }
                keyLength = length;
            } catch (NumberFormatException err) {
                System.err.println(err.getMessage());
                System.err.println("Using default modulus of 1024 bits.");
            } catch (IOException err) {
                err.printStackTrace();
                System.exit(1);
            }
            finally {
                myRSA = new RSA(keyLength);
                System.out.println("Encryption exponent  e = " + myRSA.getE());
                System.out.println("A large prime number p = " + myRSA.getP());
                System.out.println("A second large prime q = " + myRSA.getQ());
                System.out.println("RSA modulus  n = p * q = " + myRSA.getN());
                System.out.println("Decryption exponent  d = e^-1 mod φ(n) = " + myRSA.getD());
            }
        }
        
        do {
            System.out.print("Message to encrypt M = ");
            try {
                message = input.readLine();
                int maximum = myRSA.getModulusLength() < 1024 ? myRSA.getModulusLength()/8 : myRSA.getMaximumBlockSize();
                if (message.getBytes(Charsets.UTF_8).length > maximum) {
                    System.err.println("Message is too long using " + myRSA.getModulusLength() + "-bit modulus");
                    message = null;
                }
            } catch (IOException err) {
                err.printStackTrace();
                System.exit(1);
            }
        } while (message == null || message.length() == 0);
        
        if (myRSA.getModulusLength() < 1024) {
            ct = myRSA.encryptNonstandard(message);
            pt = myRSA.decryptNonstandard(ct);
        }
        else {
            ct = myRSA.encrypt(message);
            pt = myRSA.decrypt(ct);
        }
        
        System.out.println("C = E(M) = M^e mod n = " + ct);
        System.out.println("M = D(C) = C^d mod n = " + pt);
        
        if (!pt.equals(message)) {
            System.err.println("Something went wrong!");
        }
    }
    
    /**
     * prompt the user for a BigInteger given a prompt
     * @param desc a prompt by which to ask the user for input.
     * @param input the stream to read the parameter from.
     * @return the parsed parameter.
     */
    private static BigInteger getRSAParameter(String desc, BufferedReader input) {
        BigInteger param = null;
        do {
            System.out.print(desc);
            try {
                param = new BigInteger(input.readLine());
    	    } catch (NumberFormatException err) {
    	        System.err.println(err.getMessage());
    	    } catch (IOException err) {
    	        err.printStackTrace();
    	        System.exit(1);
    	    }
        } while (param == null);
        return param;
    }

}
