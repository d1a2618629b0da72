// Stand-in for the Cocos2d-x Lua bridge: prints what Lua would receive and keeps it in `received`.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxLuaJavaBridge {
    public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        System.out.println("lua <- " + value);
        received.add(value);
        return 0;
    }
}
