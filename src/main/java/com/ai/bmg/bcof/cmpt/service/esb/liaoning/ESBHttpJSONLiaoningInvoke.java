/*
 * Builds one JSON request for an ESB HTTP gateway and returns the reply as a map. invokeESB wraps
 * the business map and selected system entries into a PubInfo/Request body, encrypts it with
 * encryptMessage, signs the system query with signMessage, posts both through call, then runs the
 * reply through decryptMessage and parses it. The gateway URL, keys and the encryption and signing
 * modes are static values read once from AIESBConfig when the class loads.
 */
package com.ai.bmg.bcof.cmpt.service.esb.liaoning;

import com.ai.bmg.bcof.cmpt.service.util.HttpConnectionPoolUtil;
import com.alibaba.fastjson.JSONObject;
import com.asiainfo.openplatform.utils.AIESBConfig;
import com.asiainfo.openplatform.utils.RSAUtils;
import com.asiainfo.openplatform.utils.SecurityUtils;
import com.asiainfo.openplatform.utils.SignUtil;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class ESBHttpJSONLiaoningInvoke {
    private static transient Log log = LogFactory.getLog(ESBHttpJSONLiaoningInvoke.class);
    public static String DEFAULT_CHARSET = "UTF-8";
    public static String ENCRYPT_NO = "0";
    /**
     * An encryptEnv equal to ENCRYPT_NO ("0") turns off both encryption and decryption; otherwise
     * encryptType picks the algorithm and, in invokeESB, whether pubKey or secKey is used.
     */
    private static String encryptEnv = AIESBConfig.getValue("encrypt_env");
    private static String secKey = AIESBConfig.getAppKey();
    private static String pubKey = AIESBConfig.getRsaPublicKey();
    private static String encryptType = AIESBConfig.getValue("encrypt_type");
    private static String signType = AIESBConfig.getSignMethod();
    private static String connectUrl = AIESBConfig.getHttpConnectUrl();

    /**
     * Header array shared by every post, declaring a UTF-8 JSON body.
     */
    private static Header[] headers;
    static{
        List<Header> _headers = new ArrayList<Header>();
        _headers.add(new BasicHeader("Content-type","application/json; charset=UTF-8"));
        headers=_headers.toArray(new BasicHeader[]{});
    }

    // 通讯调用
    private static String call(String esbUrl, String sysParam, String busiParam)
            throws Exception{
        // With esbUrl U and sysParam a=1&sign=s the target is U?a=1&sign=s&content= plus the
        // URL-encoded business text, and the same text, not encoded, is also the post body.
        StringBuffer httpUrl = new StringBuffer();
        httpUrl.append(esbUrl);
        httpUrl.append("?").append(sysParam).append("&").append("content=").append(URLEncoder.encode(busiParam, DEFAULT_CHARSET));
        return HttpConnectionPoolUtil.post(httpUrl.toString(), busiParam,headers);
    }

    // 业务参数加密
    private static String encryptMessage(String busiParam, String encryptEnv, String encryptKey, String encryptType)
            throws Exception {
        String encryptionContent = "";
        // Empty or null business text returns an empty string before any mode check.
        if(StringUtils.isEmpty(busiParam)) {
            return "";
        }
        if(ENCRYPT_NO.equals(encryptEnv) ) {
            return busiParam;
        }

        try {
            // Types are matched by suffix, so a type such as X_AES still selects AES.
            if(encryptType.endsWith("RSA")) {
                encryptionContent = RSAUtils.encryptByPublicKey(busiParam, encryptKey);
            }else if(encryptType.endsWith("AES")) {
                encryptionContent = SecurityUtils.encodeAES256HexUpper(busiParam,SecurityUtils.decodeHexUpper(encryptKey));
            }else{
                // A type ending in neither RSA nor AES sends the text as it is, even with
                // encryption on.
                encryptionContent=busiParam;
            }
        }catch(Exception e) {
            e.printStackTrace();
            // Rethrown after printing, so invokeESB logs it and nothing is sent.
            throw e;
        }
        return encryptionContent;

    }

    // 业务参数解密
    public static String decryptMessage(String message, String encryptEnv, String encryptKey, String encryptType)
            throws Exception {
        // An empty or null reply becomes "{}", so invokeESB parses it into an empty map.
        message = StringUtils.isEmpty(message) ? "{}" : message;
        String decryptMessage = message;
        if(ENCRYPT_NO.equals(encryptEnv)) {
            return decryptMessage;
        }
        try {
            if(!StringUtils.isEmpty(message)) {

                if(encryptType.endsWith("AES")) {
                    decryptMessage = SecurityUtils.decodeAES256HexUpper(message, SecurityUtils.decodeHexUpper(encryptKey));
                }else if(encryptType.endsWith("RSA")) {
                    decryptMessage = RSAUtils.decryptByPublicKey(message, encryptKey);
                }
            }
        }catch(Exception e) {
            // A decryption error is printed but not rethrown, so the caller gets the original text
            // and parses that.
            e.printStackTrace();
        }
        return decryptMessage;
    }

    /**
     * 系统参数签名
     */
    private static String signMessage(String sysParam, String busiParam, String signKey, String signType) throws Exception {
        Map<String,String> sysParamMap = new HashMap<String,String>();
        // Each pair is split at the first "=" only: "a=b=c" gives key a with value b=c, a bare "x"
        // gives an empty value, and a repeated key keeps its last value.
        String[] sysKeyValue = sysParam.split("&");
        for(int i=0; i<sysKeyValue.length; i++) {
            String[] sysParamStr = sysKeyValue[i].split("=", 2);
            sysParamMap.put(sysParamStr[0], sysParamStr.length > 1 ? sysParamStr[1] : "");
        }
        StringBuffer sysParamSb = new StringBuffer();
        String sign = "";
        try {
            // Only "RSA" produces a signature, computed over the parsed map and the business text
            // as it will be sent; for any other type sign stays empty and the query ends with
            // "sign=".
            if(signType.equals("RSA")) {
                // 系统参数签名
                sign = SignUtil.generateSign(sysParamMap, busiParam);
            }else if(signType.equals("SHA")) {
            }
            // Pairs come out in HashMap order, so their order in the query is not fixed; values
            // are URL-encoded but keys are not, and the trailing & lets sign go last.
            for(Map.Entry<String, String> entry : sysParamMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if(!StringUtils.isEmpty(value)){
                    value = URLEncoder.encode(value, DEFAULT_CHARSET);
                }
                sysParamSb.append(key).append("=").append(value).append("&");
            }
            sysParamSb.append("sign=").append(URLEncoder.encode(sign, DEFAULT_CHARSET));
        }catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
        return sysParamSb.toString();
    }

    /**
     *
     * @param esbCode 接口标识
     * @param busiParamMap 业务参数
     * @param sysParamMap  系统参数
     */
    public static Object invokeESB(String esbCode, Map<String, Object> busiParamMap, Map<String, Object> sysParamMap) throws Exception {
        String busiSerial = (String) sysParamMap.get("busiSerial");
        if(StringUtils.isEmpty(busiSerial)) {
            // With Math.random() at 0.5 the suffix is (0.5 * 9 + 1) * 100000 = 550000, appended to
            // the 14-digit time; the suffix ranges from 100000 to 999999.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            // timestamp followed by a six-digit random number
            busiSerial = sdf.format(new Date()) + (int) ((Math.random() * 9 + 1) * 100000);
        }
        String method = (String) sysParamMap.get("method");
        // The round trip through a JSON string turns the map into a fastjson JSONObject.
        JSONObject BusiParams =JSONObject.parseObject(JSONObject.toJSONString(busiParamMap));
        JSONObject Request = new JSONObject();
        Request.put("BusiCode", method);
        Request.put("BusiParams",BusiParams);

        JSONObject PubInfo = new JSONObject();
        PubInfo.put("TransactionTime",sysParamMap.get("TransactionTime"));
        PubInfo.put("OpId",sysParamMap.get("OpId"));
        PubInfo.put("OrgId",sysParamMap.get("OrgId"));
        PubInfo.put("ClientIP",sysParamMap.get("ClientIP"));
        PubInfo.put("RegionCode",sysParamMap.get("RegionCode"));
        PubInfo.put("CountyCode",sysParamMap.get("CountyCode"));
        PubInfo.put("InterfaceType",sysParamMap.get("InterfaceType"));
        PubInfo.put("TransactionId",sysParamMap.get("TransactionId"));
        PubInfo.put("InterfaceId",sysParamMap.get("InterfaceId"));

        JSONObject content = new JSONObject();
        content.put("PubInfo",PubInfo);
        content.put("Request",Request);

        String format = (String) sysParamMap.get("format");
        String appId = (String) sysParamMap.get("appId");
        String operId = (String) sysParamMap.get("operId");
        String openId = (String) sysParamMap.get("openId");
        String version = (String) sysParamMap.get("version");
        String accessToken = (String) sysParamMap.get("accessToken");

        // Concatenation writes an absent system entry as the text null; values are not encoded
        // here because signMessage encodes them when it rebuilds the query.
        try{

            // 生成系统参数
            String sysParamUrl = "method=" + esbCode + "&format=" + format + "&appId="+ appId
                    + "&timestamp=" + new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime())
                    + "&accessToken=" + accessToken
                    + "&busiSerial=" + busiSerial
                    + "&operId=" + operId
                    + "&version=" + version
                    + "&openId=" + openId;

            String encryptKey="";
            // Only the exact type "RSA" takes the public key; any other non-empty type takes the
            // app key, and the same key later decrypts the reply.
            if(!StringUtils.isEmpty(encryptType)) {
                encryptKey = encryptType.equals("RSA") ? pubKey : secKey;
            }else{
                encryptKey = "";
            }
            //业务参数加密
            String busiParam = encryptMessage(content.toString(), encryptEnv, encryptKey, encryptType);
            // 系统参数签名
            String signKey = signType.equals("RSA") ? pubKey : secKey;
            String sysParam = signMessage(sysParamUrl, busiParam, signKey, signType);
            // 网络请求
            String response = call(connectUrl, sysParam, busiParam);//响应结果
            response = decryptMessage(response, encryptEnv, encryptKey, encryptType);

            return JSONObject.parseObject(response,Map.class);
        }catch (Exception e){
            // Any failure in building, sending or decoding is logged with the ESB code and
            // rethrown unchanged.
            log.error("ESBHttpJSONInvoke.invokeESB--{}调用能开编码<"+esbCode+">出现异常",e);
            throw e;
        }
    }

    /**
     * Sample call with fixed test values; busiParam nests the input map under INPUT, and since no
     * busiSerial is given one is generated.
     */
    public static void main(String[] args) {
        //组装入参

        Map sysParam = new HashMap() ;
        sysParam.put("ORG_CODE","TESTOPER");//营业员工号
        sysParam.put("OP_ORG_ID","71995000");  //组织id
        sysParam.put("CHANNEL_ID","0");//渠道ID
        sysParam.put("REQ_SERIAL_NO","100861820471947220190817104510");//请求流水号


        Map input = new HashMap();
        input.put("abilityCode","Ability_rule_sec");
        input.put("tenantCode","112");
        input.put("scenarioCode","Scenario_rule_sec");
        input.put("channelCode","0");

        Map busiParam = new HashMap();
        busiParam.put("INPUT",input);
        try {
            invokeESB("rule_IUserManagerCSV_getUserInfo", busiParam, sysParam);
        }catch(Exception e){
            e.printStackTrace();
        }

    }
}
