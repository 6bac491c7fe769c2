/*
 * Turns one element of the API's data array into a plain object with public fields, and derives
 * whether it can be flashed and which text to show as its icon. Every field is read with an opt
 * method and a fallback, so missing keys give "", 0 or false instead of throwing.
 */
package icu.tianli.roothub;

import org.json.JSONObject;

/** 一条资源（接口返回的 data 元素）。 */
public class ResourceItem {
    public int id;
    public String name = "";
    public String description = "";
    public String category = "";
    public String categorySlug = "";
    public String icon = "";
    public String url = "";          // 资源页外链
    /**
     * hasFile() depends only on this field, and that decides whether the install option appears.
     */
    public String downloadUrl = "";  // 下载地址；为空表示不可刷入
    public String sizeText = "";
    public long fileSize = 0;
    public boolean featured = false;

    public static ResourceItem from(JSONObject o) {
        ResourceItem it = new ResourceItem();
        // optInt returns 0 when "id" is missing or not a number.
        it.id = o.optInt("id");
        it.name = o.optString("name", "");
        it.description = o.optString("description", "");
        it.icon = o.optString("icon", "");
        it.url = o.optString("url", "");
        it.featured = o.optBoolean("featured", false);
        it.downloadUrl = o.optString("download_url", "");
        // If "category" is missing or is not an object, category and categorySlug stay "".
        JSONObject cat = o.optJSONObject("category");
        if (cat != null) {
            it.category = cat.optString("name", "");
            it.categorySlug = cat.optString("slug", "");
        }
        JSONObject file = o.optJSONObject("file");
        if (file != null) {
            it.sizeText = file.optString("size_text", "");
            it.fileSize = file.optLong("size", 0);
        }
        return it;
    }

    /** 是否挂载了可刷入文件。 */
    public boolean hasFile() { return downloadUrl != null && downloadUrl.length() > 0; }

    /** 图标文字，缺省取名称首字母。 */
    public String initial() {
        // A non-empty icon field is used as is and overrides the name-based initial.
        if (icon != null && icon.length() > 0) return icon;
        if (name == null || name.length() == 0) return "?";
        // Example: name "magisk" gives "M".
        return name.substring(0, 1).toUpperCase();
    }
}
