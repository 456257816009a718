/*
 * Checks a Pro license key offline and reports the outcome as a pipe-separated string instead of
 * throwing. verify splits the key into prefix, payload and signature. It checks the ECDSA
 * signature over the prefix and encoded payload with the embedded public key, and only then reads
 * fields from the decoded payload through the regex helpers jsonString and jsonNumber. Every
 * failure becomes an "ERR|" message through err.
 */
package com.taltevel.agentformuse;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Verifikasi lisensi offline (ECDSA). TIDAK ADA logika penerbitan di sini.
 *
 * Format kunci lisensi:
 *   VIRGO-PRO.<payloadB64Url>.<sigB64Url>
 *   dengan sig = ECDSA(SHA256) atas bytes "VIRGO-PRO." + payloadB64Url,
 *   payload adalah JSON:
 *     {"v":1,"plan":"pro","holder":"Nama","licenseId":"...","expiresAt":"..."}
 *
 * Verifikasi SEPENUHNYA lokal pakai kunci publik statis di bawah. Tidak ada
 * jaringan/private key di sini — modifikasi payload akan menggagalkan verify.
 */
public final class LicenseVerifier {

    // EC public key (base64 DER SPKI).
    private static final String PUBLIC_KEY_SPKI_B64 =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEDJvO5LRyh6J+EVjDzFlCf1o5barCsUFnrI+1iHGsmPBLDulD4FRDBpiH2/NqNW/DTv3BdtTnHCsOUaMgV1W0qQ==";

    private LicenseVerifier() {}

    /**
     * @return hasil di string: diawali "OK|" untuk valid, "ERR|" untuk gagal.
     *         Format: OK|<holder>|<expiresAtOrLifetime>|<licenseId>
     */
    public static String verify(String licenseKey) {
        try {
            if (licenseKey == null || licenseKey.trim().isEmpty()) return err("Kunci lisensi kosong.");
            String key = licenseKey.trim();
            // The limit -1 keeps trailing empty parts, so "VIRGO-PRO.abc." gives three parts with
            // an empty signature rather than two.
            String[] parts = key.split("\\.", -1);
            if (parts.length != 3 || !"VIRGO-PRO".equals(parts[0])) {
                return err("Format kunci lisensi tidak dikenal.");
            }
            // Invalid Base64url throws IllegalArgumentException, which the first catch turns into
            // the unreadable-key message.
            byte[] payloadB = Base64.getUrlDecoder().decode(parts[1]);
            byte[] sigB = Base64.getUrlDecoder().decode(parts[2]);
            String payloadJson = new String(payloadB, StandardCharsets.UTF_8);

            // Verifikasi tanda tangan.
            PublicKey pub = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY_SPKI_B64)));
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(pub);
            // The signed bytes are the encoded payload text as received, not the decoded JSON, so
            // re-encoding the same JSON differently breaks the signature.
            s.update(("VIRGO-PRO." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!s.verify(sigB)) {
                return err("Tanda tangan lisensi tidak valid. Kunci mungkin palsu atau diubah.");
            }

            // Parse payload sederhana (flat JSON, tanpa library).
            String v = jsonNumber(payloadJson, "v");
            String plan = jsonString(payloadJson, "plan");
            String holder = jsonString(payloadJson, "holder");
            String licenseId = jsonString(payloadJson, "licenseId");
            String expiresAt = jsonString(payloadJson, "expiresAt");

            // jsonNumber captures only digits, so "v":1 gives "1", while "v":"1" or a missing v
            // gives null and is rejected.
            if (!"1".equals(v)) return err("Versi lisensi tidak didukung.");
            if (!"pro".equals(plan)) return err("Lisensi ini bukan paket Pro.");
            if (holder == null || holder.isEmpty()) return err("Nama pemegang lisensi tidak ada.");
            // With no expiresAt the license counts as lifetime. A present value must parse as an
            // ISO-8601 instant; otherwise Instant.parse throws a DateTimeParseException, which
            // lands in the generic catch.
            if (expiresAt != null) {
                Instant exp = Instant.parse(expiresAt);
                if (Instant.now().isAfter(exp)) return err("Lisensi sudah kedaluwarsa pada " + expiresAt + ".");
            } else {
                expiresAt = "lifetime";
            }
            // Pipes in holder and licenseId become spaces, so the result always splits into four
            // fields; for example, holder "A|B" is returned as "A B".
            return "OK|" + holder.replace("|", " ") + "|" + expiresAt + "|" + (licenseId == null ? "" : licenseId.replace("|", " "));
        } catch (IllegalArgumentException ex) {
            return err("Kunci lisensi rusak atau tidak terbaca.");
        } catch (Exception ex) {
            return err("Lisensi tidak dapat diverifikasi.");
        }
    }

    private static String err(String m) {
        return "ERR|" + m;
    }

    private static String jsonString(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"").matcher(json);
        if (!m.find()) return null;
        String v = m.group(1);
        return v.replace("\\\"", "\"").replace("\\\\", "\\").replace("\\/", "/")
            .replace("\\n", "\n").replace("\\r", "\r").replace("\\t", "\t");
    }

    private static String jsonNumber(String json, String key) {
        // Captures a run of digits only.
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*([0-9]+)").matcher(json);
        return m.find() ? m.group(1) : null;
    }
}
