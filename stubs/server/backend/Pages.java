// Stand-in for the backend's web pages (plainest HTML), the images uploaded to it and the APK download.
package backend;

import backend.Backend.Reply;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Links follow the app's conventions: detail links carry Title=, item IDs are the last path segment,
 * GoLogin asks the app for the login dialog, Keyword= is a search, 我来答 opens the answer form.
 */
class Pages {
    static final byte[] EMPTY_ZIP = {'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] COLOURS = {0x4CAF50, 0x1E88E5, 0xFB8C00, 0x8E24AA, 0x00897B, 0xE53935};
    static final String LOGIN = "/Account/GoLogin";

    static Reply get(String path, Map<String, String> p, String method) {
        byte[] upload = Api.uploads.get(path);
        if (upload != null) return new Reply(200, upload.length > 0 && upload[0] == (byte) 0x89 ? "image/png" : "image/jpeg", upload, null);
        // Every path ending in .apk gets the same fixed EMPTY_ZIP bytes in this stub, whatever the
        // file name or version asked for.
        if (path.endsWith(".apk")) return new Reply(200, "application/vnd.android.package-archive", EMPTY_ZIP, null);
        // A .png or .jpg path that was never uploaded gets a 64×64 PNG drawn here in one flat
        // colour: the path's hash, taken modulo six with floorMod so a negative hash still lands
        // in 0..5, picks the colour from COLOURS. The reply is typed image/png even for .jpg
        // paths.
        if (path.toLowerCase().matches(".*\\.(png|jpe?g)")) return new Reply(200, "image/png", placeholder(path), null);
        String[] seg = path.split("/");
        String page = seg.length > 2 ? seg[1] + "/" + seg[2] : path, id = seg.length > 3 ? seg[3] : "";
        String appId = Api.s(p, "appId").isEmpty() ? Api.s(p, "appid") : Api.s(p, "appId");
        Map<String, Object> me = appId.isEmpty() ? null : Api.find(Api.members, "AppID", appId);
        JsonObject article = seg.length > 1 ? article(seg[1], id) : null;
        switch (page) {
            case "RegisterAgreement/Index", "AboutUs/Index", "ShareLink/Index" -> {
                // These three pages are only a title and a single paragraph, taken from
                // data.json's Pages entry for the first path segment.
                JsonArray text = Api.data.getAsJsonObject("Pages").getAsJsonArray(seg[1]);
                return html(200, text.get(0).getAsString(), "<p>" + esc(text.get(1).getAsString()) + "</p>");
            }
            case "AssociationInfomation/Index", "MessageAssociationInfomation/Index" -> {
                return articles("AssociationInfomation", page, p, appId);
            }
            case "FarmingInfomation/Index", "FarmingInfomation/FarmingInfomationMore" -> {
                return articles("FarmingInfomation", page, p, appId);
            }
            case "AssociationInfomation/Detail", "FarmingInfomation/Detail" -> {
                if (article != null) return article(article, appId);
            }
            case "AssociationInfomation/Praise", "FarmingInfomation/Praise" -> {
                if (article != null) {
                    Api.praises.merge(id, 1, Integer::sum);
                    return redirect(detail(seg[1], id, appId));
                }
            }
            case "AssociationInfomation/Collect", "FarmingInfomation/Collect" -> {
                if (article != null && me == null) return redirect(LOGIN);
                if (article != null) {
                    if (Api.all(Api.favourites, "MemberID", appId).stream().noneMatch(f -> f.get("InfomationID").equals(id)))
                        Api.favourites.add(Api.map("Id", Api.next(), "Title", article.get("Title").getAsString(), "CreateTime", Api.now(),
                                "ICreateTime", article.get("CreateTime").getAsString(), "CollectionType", seg[1], "InfomationID", id,
                                "MemberID", appId, "Link", detail(seg[1], id, "")));
                    return redirect(detail(seg[1], id, appId));
                }
            }
            case "Forum/ForumIndex", "MessageForumTopics/Index" -> {
                return forum(page, p, appId);
            }
            case "Forum/Detail", "Forum/Answer" -> {
                Map<String, Object> q = Api.find(Api.questions, "ID", id);
                if (q != null && method.equals("POST")) {
                    if (me == null) return redirect(LOGIN);
                    if (!Api.s(p, "Content").trim().isEmpty())
                        answers(q).add(Api.map("AppID", appId, "Name", me.get("Name"), "Content", Api.s(p, "Content").trim(), "CreateTime", Api.now()));
                    return redirect("/Forum/Detail/" + id + "?Title=" + enc("问题详情") + "&answered=1&appId=" + appId);
                }
                if (q != null) return question(q, seg[2].equals("Answer"), appId, me);
            }
            case "Advertisement/Detail" -> {
                JsonArray ads = Api.data.getAsJsonObject("Banner").getAsJsonArray("AdvertisementList");
                int n = Api.number(id);
                if (n >= 1 && n <= ads.size()) {
                    JsonObject ad = ads.get(n - 1).getAsJsonObject();
                    return html(200, ad.get("Content").getAsString(), "<h3>" + esc(ad.get("Content").getAsString()) + "</h3><img src=\"" + ad.get("Image").getAsString() + "\">");
                }
            }
            case "Account/GoLogin" -> {
                return html(200, "登录", "<p>请先登录</p>");
            }
            default -> {
            }
        }
        return html(404, "页面不存在", "<p>页面不存在</p>");
    }

    private static JsonObject article(String kind, String id) {
        for (JsonElement e : Api.data.getAsJsonArray("Articles")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("Kind").getAsString().equals(kind) && a.get("ID").getAsString().equals(id)) return a;
        }
        return null;
    }

    private static String detail(String kind, String id, String appId) {
        return "/" + kind + "/Detail/" + id + "?Title=" + enc("资讯详情") + (appId.isEmpty() ? "" : "&appId=" + appId);
    }

    /** News lists: alliance news of the area (AreaIds), or agricultural news, searched with Keyword. */
    private static Reply articles(String kind, String page, Map<String, String> p, String appId) {
        String keyword = Api.s(p, "Keyword"), area = Api.s(p, "AreaIds");
        StringBuilder b = new StringBuilder(search(page, appId, area, keyword));
        if (appId.isEmpty()) b.append("<p><a href=\"" + LOGIN + "\">登录</a>后可以点赞和收藏</p>");
        b.append("<ul>");
        for (JsonElement e : Api.data.getAsJsonArray("Articles")) {
            JsonObject a = e.getAsJsonObject();
            String areas = a.get("AreaIds").getAsString(), title = a.get("Title").getAsString();
            if (a.get("Kind").getAsString().equals(kind) && (area.isEmpty() || areas.isEmpty() || areas.equals(area))
                    && (title + a.get("Content").getAsString()).contains(keyword))
                b.append("<li><a href=\"" + detail(kind, a.get("ID").getAsString(), appId) + "\">" + esc(title) + "</a> " + a.get("CreateTime").getAsString() + "</li>");
        }
        b.append("</ul>");
        if (page.equals("FarmingInfomation/Index")) b.append("<a href=\"/FarmingInfomation/FarmingInfomationMore?appId=" + appId + "\">更多资讯</a>");
        return html(200, kind.startsWith("Farming") ? "农业资讯" : page.startsWith("Message") ? "联盟消息" : "联盟资讯", b.toString());
    }

    private static Reply article(JsonObject a, String appId) {
        String kind = a.get("Kind").getAsString(), id = a.get("ID").getAsString();
        String act = appId.isEmpty() ? LOGIN + "?" : "/" + kind + "/%s/" + id + "?appId=" + appId;
        return html(200, a.get("Title").getAsString(), "<h3>" + esc(a.get("Title").getAsString()) + "</h3><p>" + a.get("CreateTime").getAsString()
                + "</p><p>" + esc(a.get("Content").getAsString()) + "</p><p>赞 <span id=\"praise\">" + Api.praises.getOrDefault(id, 0)
                + "</span> <a href=\"" + String.format(act, "Praise") + "\">点赞</a> <a href=\"" + String.format(act, "Collect")
                + "\">收藏</a> <a href=\"javascript:share()\">分享</a></p>");
    }

    /** The forum (questions of the area's provinces), or with MessageForumTopics the caller's own questions. */
    private static Reply forum(String page, Map<String, String> p, String appId) {
        boolean mine = page.startsWith("Message");
        String keyword = Api.s(p, "Keyword"), area = Api.s(p, "AreaIds");
        StringBuilder b = new StringBuilder(mine ? "" : search(page, appId, area, keyword));
        if (appId.isEmpty()) b.append("<p><a href=\"" + LOGIN + "\">登录</a>后可以回答问题</p>");
        b.append("<ul>");
        for (Map<String, Object> q : Api.newest(mine ? Api.all(Api.questions, "AppID", appId) : Api.questions)) {
            if (!mine && (!q.get("Content").toString().contains(keyword) || !area.isEmpty() && !Api.inArea(area, (String) q.get("ProvinceID")))) continue;
            b.append("<li><a href=\"/Forum/Detail/" + q.get("ID") + "?Title=" + enc("问题详情") + "&appId=" + appId + "\">[" + esc((String) q.get("TypeName"))
                    + "] " + esc((String) q.get("Content")) + "</a> " + answers(q).size() + "个回答 <a href=\"/Forum/Answer/" + q.get("ID")
                    + "?Title=" + enc("我来答") + "&appId=" + appId + "\">我来答</a></li>");
        }
        b.append("</ul>");
        return html(200, mine ? "我的问答" : "植保之家", b.toString());
    }

    /** A question with its photos and answers; with form, the answer form (it posts back, then goes to the question). */
    private static Reply question(Map<String, Object> q, boolean form, String appId, Map<String, Object> me) {
        StringBuilder b = new StringBuilder("<h3>[" + esc((String) q.get("TypeName")) + "] " + esc((String) q.get("Content")) + "</h3><p>"
                + esc(q.get("Name") + " " + q.get("Address")) + " " + q.get("CreateTime") + "</p>");
        for (Object url : (List<?>) q.get("ImageSrcList")) b.append("<img src=\"" + url + "\" width=\"120\">");
        if (form && me == null) b.append("<p><a href=\"" + LOGIN + "\">登录</a>后可以回答问题</p>");
        else if (form) b.append("<form method=\"post\" action=\"/Forum/Answer/" + q.get("ID") + "?appId=" + appId
                + "\"><textarea name=\"Content\"></textarea><button type=\"submit\">提交回答</button></form>");
        b.append("<ul>");
        for (Map<String, Object> a : answers(q)) b.append("<li>" + esc(a.get("Name") + "：" + a.get("Content")) + " " + a.get("CreateTime") + "</li>");
        b.append("</ul>");
        if (!form) b.append("<a href=\"/Forum/Answer/" + q.get("ID") + "?Title=" + enc("我来答") + "&appId=" + appId + "\">我来答</a>");
        return html(200, form ? "我来答" : "问题详情", b.toString());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> answers(Map<String, Object> q) {
        return (List<Map<String, Object>>) q.get("Answers");
    }

    private static String search(String page, String appId, String area, String keyword) {
        return "<form action=\"/" + page + "\"><input type=\"hidden\" name=\"appId\" value=\"" + esc(appId) + "\"><input type=\"hidden\" name=\"AreaIds\" value=\""
                + esc(area) + "\"><input name=\"Keyword\" value=\"" + esc(keyword) + "\"><button type=\"submit\">搜索</button></form>";
    }

    /** Every page defines the functions the app calls (osversion, ChangePraiseNumber) and share() for the JSModel bridge. */
    private static Reply html(int status, String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title)
                + "</title><script>var os=0;function osversion(n){os=n;}function ChangePraiseNumber(n){location.reload();}"
                + "function share(){window.JSModel.ShareWithContent('',JSON.stringify({ImageUrl:'',url:location.href,title:document.title,content:document.title}));}"
                + "</script></head><body>" + body + "</body></html>";
        return new Reply(status, "text/html; charset=utf-8", page.getBytes(UTF_8), null);
    }

    private static Reply redirect(String location) {
        return new Reply(302, "text/html; charset=utf-8", new byte[0], location);
    }

    private static byte[] placeholder(String path) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 64; y++) image.setRGB(x, y, COLOURS[Math.floorMod(path.hashCode(), COLOURS.length)]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    static String enc(String text) {
        return URLEncoder.encode(text, UTF_8);
    }

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
