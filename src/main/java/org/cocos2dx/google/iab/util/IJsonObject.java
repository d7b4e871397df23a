package org.cocos2dx.google.iab.util;

import org.json.JSONObject;

/**
 * JSON 형식으로 자신을 표현할 수 있어야 함을 규정합니다.
 */
public interface IJsonObject {
    /**
     * 클래스를 JSON 타입으로 변환합니다.
     */
    public JSONObject toJsonObject();
}
