/*
 * Declares image search, add, modify and delete over parameter maps; search takes string values
 * and the rest take object values.
 */
package com.cloud.resource;

import java.util.Map;

public interface IImage {

    Map<String, Object> searchImages(Map<String, String> params );

    Map<String, Object> addImage(Map<String, Object> params);

    /**
     * Modify and delete return string-only result maps, while add returns object values.
     */
    Map<String, String> modifyImage(Map<String, Object> params);

    Map<String, String> deleteImage(Map<String, Object> params);

}
