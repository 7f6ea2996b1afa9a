// Stand-in for the engine's part: finds the invoker bean by its key and calls it.
// Arguments: key, service code, busiParam JSON, sysParam JSON.
package com.ai.bmg.bcof.engine;

import com.ai.bmg.bcof.engine.api.service.DomainInterfaceModel;
import com.ai.bmg.bcof.engine.api.service.IServiceInvoker;
import com.alibaba.fastjson.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class EngineStart {

    public static void main(String[] args) throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.ai.bmg.bcof.cmpt")) {
            for (IServiceInvoker invoker : context.getBeansOfType(IServiceInvoker.class).values()) {
                if (invoker.getKey().equals(args[0])) {
                    Object ret = invoker.invokeService(args[1], new DomainInterfaceModel(),
                            JSONObject.parseObject(args[2]), JSONObject.parseObject(args[3]));
                    System.out.println(JSONObject.toJSONString(ret));
                    return;
                }
            }
            System.err.println("no invoker with key " + args[0]);
        }
    }
}
