// Stand-in for the ESB vendor's SDK class of the same name: SHA256withRSA under rsa_private_key, Base64 text.
package com.asiainfo.openplatform.utils;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

public class SignUtil {

    // Signs the parameters sorted by name as name=value joined by &, followed by busiParam.
    public static String generateSign(Map<String, String> sysParams, String busiParam) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(sysParams).entrySet()) {
            text.append(text.length() == 0 ? "" : "&").append(entry.getKey()).append("=").append(entry.getValue());
        }
        text.append(busiParam);
        byte[] key = Base64.getDecoder().decode(AIESBConfig.getValue("rsa_private_key"));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)));
        signature.update(text.toString().getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }
}
