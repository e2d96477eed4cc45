package oracle.rat.tfa.ssh;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;

public class KeyGen {

    /**
     * Writes a freshly generated 2048-bit RSA public key, hex encoded and
     * followed by " ssh-rsa" and the comment, to outfile and outfile.pub.
     *
     * @param keyType Not used; the key is always RSA.
     * @param outfile The output file name that includes the fullpath.
     * @param comment Comment appended to the key line.
     */
    public static void generateKeyFiles(String keyType, String outfile,
            String comment) throws Exception {

        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        // Encoded as X.509 SubjectPublicKeyInfo, a 2048-bit RSA public key is 294 bytes, which is
        // 588 hex characters.
        keyGen.initialize(2048);
        KeyPair keypair = keyGen.genKeyPair();
        PublicKey publicKey = keypair.getPublic();
        // Only the public key is written; the private key is discarded.
        byte[] encodedKey = publicKey.getEncoded();
        
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < encodedKey.length; i++) {
            // Adding 0x100 and dropping the first digit gives exactly two hex digits for each
            // byte. For example, 0x0A becomes "10a" and then "0a", and -1 is masked to 0xFF and
            // becomes "ff".
            sb.append(Integer.toHexString(0x0100 + (encodedKey[i] & 0x00FF))
                    .substring(1));
        }
        sb.append(" ssh-rsa");
        sb.append(" " + comment + "\n");
        
        //write key file
        BufferedWriter out = new BufferedWriter(new FileWriter(new File(outfile)));
        out.write(sb.toString());
        out.flush();
        out.close();
        
        //write public key
        out = new BufferedWriter(new FileWriter(new File(outfile + ".pub")));
        out.write(sb.toString());
        out.flush();
        out.close();
    }

    public static void main( String[] args ) throws Exception {
        if( args.length < 3 ) {
            System.err.println( "usage: java KeyGen rsa output_keyfile comment\n"
                    + "       java KeyGen dsa  output_keyfile comment" );
            // An exit status of -1 is seen as 255 by Unix-like shells.
            System.exit( -1 );
        }

        String keyType = args[0];
        String outfile = args[1];
        String comment = args[2];
        generateKeyFiles(keyType, outfile, comment);
    }
}
