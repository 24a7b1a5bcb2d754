package utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Writes fresh RSA keys for token tests: the key pair file holds the private key that tokens are
 * signed with, the public key file the key that verifies them.
 */
public class JwtTestHelper {

  /**
   * Each call makes a new pair and overwrites both files, so tokens signed with an earlier key
   * fail against the new public key.
   */
  public static void writeKeys(Path keyPairPath, Path publicKeyPath) throws IOException {
    final KeyPair keyPair;
    try {
      final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      keyPair = generator.generateKeyPair();
    } catch (NoSuchAlgorithmException e) {
      throw new IOException("RSA keys are not available", e);
    }
    // getEncoded gives PKCS#8 for the private key and X.509 for the public key, which match these
    // PEM labels.
    Files.writeString(keyPairPath, pem("PRIVATE KEY", keyPair.getPrivate()));
    Files.writeString(publicKeyPath, pem("PUBLIC KEY", keyPair.getPublic()));
  }

  private static String pem(String type, Key key) {
    // PEM wraps Base64 at 64 characters per line.
    final Base64.Encoder encoder = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII));
    return "-----BEGIN " + type + "-----\n" + encoder.encodeToString(key.getEncoded())
        + "\n-----END " + type + "-----\n";
  }
}
