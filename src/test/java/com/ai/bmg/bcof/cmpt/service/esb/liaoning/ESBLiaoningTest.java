/*
 * Exercises the ESB client against the EsbServer that startEsb runs in this JVM, which echoes the
 * decrypted request content back as result, so assertions check what was sent. Calls go through
 * the Spring bean with key "2", through invokeESB, through decryptMessage alone and through the
 * client's main. Two tests change the client's private static fields and AIESBConfig's settings
 * through setting and restore them in finally.
 */
package com.ai.bmg.bcof.cmpt.service.esb.liaoning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.bmg.bcof.engine.api.service.DomainInterfaceModel;
import com.ai.bmg.bcof.engine.api.service.IServiceInvoker;
import com.alibaba.fastjson.JSONObject;
import com.asiainfo.openplatform.utils.AIESBConfig;
import com.asiainfo.openplatform.utils.RSAUtils;
import com.asiainfo.openplatform.utils.SecurityUtils;
import esb.EsbServer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

// Runs against the ESB stand-in with the shipped settings (AES, signed with RSA).
public class ESBLiaoningTest {

    @BeforeClass
    public static void startEsb() throws Exception {
        EsbServer.main(new String[0]);
    }

    @Test
    public void engineCallsInvokerByKeyWithDefaultsAndBusiInfo() throws Exception {
        // OpId is empty so the test can check that 10086001 is sent in its place, while OrgId
        // passes through unchanged.
        Map sysParam = JSONObject.parseObject("{OpId:'',OrgId:'71995000',abilityCode:'A1',tenantCode:'112',scenarioCode:'S1',channelCode:'0'}");
        // The test expects BUSI_INFO's fields merged with abilityCode, tenantCode, scenarioCode
        // and channelCode from sysParam.
        Map busiParam = JSONObject.parseObject("{BUSI_INFO:{phoneNo:'13800000000'}}");
        Object ret = null;
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.ai.bmg.bcof.cmpt")) {
            for (IServiceInvoker invoker : context.getBeansOfType(IServiceInvoker.class).values()) {
                // If no bean has key "2", ret stays null and the lookup below throws
                // NullPointerException.
                if ("2".equals(invoker.getKey())) {
                    ret = invoker.invokeService("getUserInfo", new DomainInterfaceModel(), busiParam, sysParam);
                }
            }
        }
        JSONObject result = (JSONObject) ((Map) ret).get("result");
        assertEquals("10086001", result.getJSONObject("PubInfo").getString("OpId"));
        assertEquals("71995000", result.getJSONObject("PubInfo").getString("OrgId"));
        assertEquals(JSONObject.parseObject("{phoneNo:'13800000000',abilityCode:'A1',tenantCode:'112',scenarioCode:'S1',channelCode:'0'}"),
                result.getJSONObject("Request").getJSONObject("BusiParams"));
    }

    @Test
    public void invokeESBAnswersWithTheRequestSent() throws Exception {
        Map<String, Object> busiParam = new HashMap<String, Object>();
        busiParam.put("phoneNo", "13800000000");
        Map<String, Object> sysParam = new HashMap<String, Object>();
        sysParam.put("method", "getUserInfo");
        sysParam.put("TransactionId", "T1");
        // The test expects TransactionId in PubInfo and method as Request.BusiCode; EsbServer
        // answers 0000 only after the signature matches and decryption succeeds.
        Map ret = (Map) ESBHttpJSONLiaoningInvoke.invokeESB("svc", busiParam, sysParam);
        assertEquals("0000", ret.get("code"));
        JSONObject result = (JSONObject) ret.get("result");
        assertEquals("T1", result.getJSONObject("PubInfo").getString("TransactionId"));
        assertEquals("getUserInfo", result.getJSONObject("Request").getString("BusiCode"));
        assertEquals("13800000000", result.getJSONObject("Request").getJSONObject("BusiParams").getString("phoneNo"));
    }

    @Test
    public void invokeESBInPlainModeSendsTheContentIntact() throws Exception {
        // EsbServer reads encrypt_env on each request, so setting it together with the client
        // field makes neither side encrypt.
        setting("encryptEnv", "encrypt_env", "0");
        try {
            Map<String, Object> busiParam = new HashMap<String, Object>();
            // The server splits the query on &content= and URL-decodes, so these characters check
            // that the content survives that encoding.
            busiParam.put("remark", "1+1 & 100%");
            Map ret = (Map) ESBHttpJSONLiaoningInvoke.invokeESB("svc", busiParam, new HashMap<String, Object>());
            assertEquals("1+1 & 100%", ((JSONObject) ret.get("result")).getJSONObject("Request").getJSONObject("BusiParams").getString("remark"));
        } finally {
            setting("encryptEnv", "encrypt_env", "1");
        }
    }

    @Test
    public void invokeESBFailsWhenEncryptionFails() throws Exception {
        // Only the client's key changes; the test requires invokeESB to throw InvalidKeyException
        // instead of returning.
        setting("secKey", null, "00");
        try {
            ESBHttpJSONLiaoningInvoke.invokeESB("svc", new HashMap<String, Object>(), new HashMap<String, Object>());
            fail("an unencrypted call went out");
        } catch (InvalidKeyException expected) {
        } finally {
            setting("secKey", null, AIESBConfig.getAppKey());
        }
    }

    // Sets the client's field and, with a key, the setting that the ESB stand-in reads.
    private static void setting(String field, String key, String value) throws Exception {
        Field client = ESBHttpJSONLiaoningInvoke.class.getDeclaredField(field);
        client.setAccessible(true);
        client.set(null, value);
        if (key != null) {
            // The Properties object is changed in place, so the final field needs no replacing and
            // the server's next request sees the value.
            Field settings = AIESBConfig.class.getDeclaredField("settings");
            settings.setAccessible(true);
            ((Properties) settings.get(null)).setProperty(key, value);
        }
    }

    @Test
    public void decryptMessageByModes() throws Exception {
        String appKey = AIESBConfig.getAppKey();
        String aes = SecurityUtils.encodeAES256HexUpper("{\"a\":\"中\"}", SecurityUtils.decodeHexUpper(appKey));
        // Mode "1" with AES decodes the upper-case hex and decrypts it; the Chinese character
        // checks the UTF-8 round trip.
        assertEquals("{\"a\":\"中\"}", ESBHttpJSONLiaoningInvoke.decryptMessage(aes, "1", appKey, "AES"));
        String text = new String(new char[300]).replace('\0', 'x');
        // 300 bytes need more than one RSA block for keys up to 2048 bits, so this checks a
        // message spanning several blocks under the public key.
        String rsa = RSAUtils.encryptByPrivateKey(text, AIESBConfig.getValue("rsa_private_key"));
        assertEquals(text, ESBHttpJSONLiaoningInvoke.decryptMessage(rsa, "1", AIESBConfig.getRsaPublicKey(), "RSA"));
        // Mode "0" returns the message unchanged, and an empty message gives an empty JSON object.
        assertEquals(aes, ESBHttpJSONLiaoningInvoke.decryptMessage(aes, "0", appKey, "AES"));
        assertEquals("{}", ESBHttpJSONLiaoningInvoke.decryptMessage("", "1", appKey, "AES"));
    }

    @Test
    public void sampleProgramReachesEsb() {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // The server thread prints to whichever System.out is set, and prints before answering, so
        // its line is written before the client gets the reply.
        System.setOut(new PrintStream(printed, true));
        try {
            ESBHttpJSONLiaoningInvoke.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("ESB rule_IUserManagerCSV_getUserInfo received "
                + "{\"Request\":{\"BusiParams\":{\"INPUT\":{\"abilityCode\":\"Ability_rule_sec\""));
    }
}
