// Stand-in for the app's backend service: the /BFApi endpoints and the in-memory state behind them.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Every value the app reads is kept as a String (JSON null where the app expects "null"). */
class Api {
    static final long LIFETIME = 2 * 3600_000L;
    /** After its one 40004 an expired token still passes this long, so the app's immediate resend goes through while it renews. */
    static final long GRACE = 60_000L;
    static final List<String> OPEN = List.of("抢单中", "待选择", "合作中"), WAITING = List.of("待评价"),
            CLOSED = List.of("已完成", "已取消", "已过期", "已放弃", "未中标");
    static final Map<String, String> LEVELS = Map.of("VeryGood", "非常满意", "Good", "满意", "Bad", "不满意");
    static final List<String> FIELDS = List.of("Name", "Password", "Portrait", "RealName", "IDNumber", "IDNumberPictureFront",
            "IDNumberPictureVerso", "PlantArea", "PlantCropCode", "PlantCrop", "Address", "MemberCompany", "ProvinceID", "CityID",
            "CountyID", "CallMan", "MyTools", "MyService", "MyServiceCode", "ServiceArea", "ServiceAreaNewIds", "CertificateImageList");
    static final List<String> DEMAND = List.of("StartTime", "EndTime", "FinalTender", "ServiceTypeList", "ServiceTypeCodeList",
            "SupplyServiceOther", "CropCode", "CropCodeNameList", "CropsOther", "ServiceArea", "AddressDeail", "FarmerWritePrice",
            "ContactPhone", "SpecialDemand", "CouponId", "ProvinceID", "CityID", "CountyID");
    static final SecureRandom RANDOM = new SecureRandom();

    static JsonObject data;
    static Map<String, String> regions;
    static List<Map<String, Object>> members, demands, bids, fastDemands, coupons, messages, favourites, questions, accessRecords;
    static Map<String, Map<String, Object>> tokens, codes;
    static Map<String, String> lastCodes;
    static Map<String, byte[]> uploads;
    static Map<String, Integer> praises;
    static String latest;
    static boolean mandatory;
    static int seq;

    static class Fail extends RuntimeException {
        final String code;

        Fail(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static void reset() throws IOException {
        data = JsonParser.parseString(Files.readString(Path.of("stubs/server/backend/data.json"))).getAsJsonObject();
        regions = new HashMap<>();
        regions(JsonParser.parseString(Files.readString(Path.of("src/main/assets/city.json"))).getAsJsonArray());
        members = new ArrayList<>();
        demands = new ArrayList<>();
        bids = new ArrayList<>();
        fastDemands = new ArrayList<>();
        coupons = new ArrayList<>();
        messages = new ArrayList<>();
        favourites = new ArrayList<>();
        questions = new ArrayList<>();
        accessRecords = new ArrayList<>();
        tokens = new HashMap<>();
        codes = new HashMap<>();
        lastCodes = new HashMap<>();
        uploads = new HashMap<>();
        praises = new HashMap<>();
        latest = data.getAsJsonObject("Version").get("Latest").getAsString();
        mandatory = data.getAsJsonObject("Version").get("Mandatory").getAsBoolean();
        seq = 1000;
    }

    private static void regions(JsonArray list) {
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            regions.put(o.get("ID").getAsString(), o.get("Name").getAsString());
            for (String k : new String[]{"City", "County"})
                if (o.has(k)) regions(o.getAsJsonArray(k));
        }
    }

    static Map<String, Object> call(String name, Map<String, String> p) {
        try {
            switch (name) {
                case "MemberApi/Register": return register(p);
                case "MemberApi/Login": return login(p);
                case "MemberApi/getaccesstoken": return renew(p);
                case "MemberApi/MemberByToken": return user(me(p), s(p, "Access_Token"));
                case "MemberApi/UpdateMemberByToken": return update(p);
                case "MemberApi/FindPassword": return findPassword(p);
                case "MemberApi/DownLoadLink": return download(p);
                case "MemberApi/AccessRecord":
                    accessRecords.add(map("AppID", me(p).get("AppID"), "AccessRecordCode", s(p, "AccessRecordCode"), "version", s(p, "version"), "CreateTime", now()));
                    return ok();
                case "VerificationApi/SendCode": return sendCode(p);
                case "VerificationApi/CheckPhoneByCode": return checkCode(p);
                case "AreasApi/GetAreas": return ok("AreasList", data.get("Areas"));
                case "AdvertisementApi/GetIndexBanner":
                    return ok("RotateSpeed", data.getAsJsonObject("Banner").get("RotateSpeed"), "AdvertisementList", data.getAsJsonObject("Banner").get("AdvertisementList"));
                case "SystemManagementApi/GetBasicData":
                    JsonElement list = data.getAsJsonObject("BasicData").get(s(p, "Types"));
                    return ok("ParamList", list == null ? new JsonArray() : list);
                case "SystemManagementApi/Message": return messageList(p);
                case "MemberMessageApi/DeleteMemberMessage": return remove(messages, "ID", "AppID", p);
                case "MemberMessageApi/GetMyMessageState":
                    boolean unread = all(messages, "AppID", me(p).get("AppID")).stream().anyMatch(m -> "0".equals(m.get("MessageState")));
                    return ok("MemberMessageIsReadList", List.of(map("HaveNotRead", unread ? "1" : "0")));
                case "CouponApi/GetMyCoupon": return couponList(p);
                case "CollectionApi/MyCollection": return ok("CollectionList", newest(all(favourites, "MemberID", me(p).get("AppID"))));
                case "CollectionApi/CancelCollection": return remove(favourites, "Id", "MemberID", p);
                case "ForumTopics/AskQuestions": return ask(p);
                case "ErrorLogApi/ErrorLog": return ok();
                case "DemandApi/FastSubmitDemand":
                    Object owner = farmer(p).get("AppID");
                    String id = next();
                    fastDemands.add(map("DId", id, "DemandNum", "KS" + today().replace("-", "") + id, "AppID", owner,
                            "Describe", s(p, "Describe"), "CreateTime", now()));
                    return ok();
                case "DemandApi/FastDemandList": return ok("DemandList", page(newest(all(fastDemands, "AppID", farmer(p).get("AppID"))), p));
                case "DemandApi/SubmitDemand": return submit(p);
                case "DemandApi/GetDemandList": return successCases(p);
                case "DemandApi/DemandIng": return list(p, OPEN);
                case "DemandApi/DemandEvaluateIng": return list(p, WAITING);
                case "DemandApi/DemandEd": return list(p, CLOSED);
                case "DemandApi/DemandIngItem": {
                    Map<String, Object> m = farmer(p), d = own(p, m), o = item(d, m, false);
                    o.put("RobDemandRecordList", records(d));
                    return ok(o);
                }
                case "DemandApi/GoEvaluate": {
                    Map<String, Object> m = farmer(p);
                    return ok(item(own(p, m), m, true));
                }
                case "DemandApi/DemandEdItem": {
                    Map<String, Object> m = me(p);
                    return ok(item(isFarmer(m) ? own(p, m) : demand(s(p, "DId")), m, true));
                }
                case "DemandApi/LoadingRodDemandItem": {
                    Map<String, Object> m = merchant(p);
                    return ok(item(demand(s(p, "DId")), m, false));
                }
                case "DemandApi/CancelDemand": return cancel(p);
                case "DemandApi/CallMe": return callMe(p);
                case "DemandApi/FSTogether": return together(p);
                case "DemandApi/ProcessEvaluate": return evaluate(p);
                case "DemandApi/LoadingRodDemand": return grabList(p);
                case "DemandApi/RodDemand": return grab(p);
                case "DemandApi/CompleteDemand": return complete(p);
                case "DemandApi/GiveUpDemand": return giveUp(p);
                case "DemandApi/DeleteDemand": return deleteDemand(p);
                default: throw new Fail("40200", "接口不存在：" + name);
            }
        } catch (Fail f) {
            return map("code", f.code, "msg", f.getMessage());
        }
    }

    // ---- members, tokens, codes

    private static Map<String, Object> register(Map<String, String> p) {
        String phone = s(p, "MobilePhone"), role = s(p, "MemberExpertTypeCode");
        if (!phone.matches("1\\d{10}")) throw new Fail("40100", "请输入正确的手机号码");
        if (find(members, "MobilePhone", phone) != null) throw new Fail("40102", "该手机号已注册");
        if (s(p, "Name").isEmpty() || s(p, "Password").isEmpty()) throw new Fail("40100", "姓名或密码不能为空");
        if (!role.equals("Farmer") && !role.equals("Service")) throw new Fail("40101", "请选择注册身份");
        if (role.equals("Service") && s(p, "AreaIds").isEmpty()) throw new Fail("40101", "请选择所在区域");
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("Member").entrySet())
            m.put(e.getKey(), e.getValue().isJsonArray() ? new ArrayList<String>() : e.getValue().getAsString());
        for (String k : List.of("MobilePhone", "Name", "Password", "MemberExpertTypeCode", "AreaIds", "ByRecommend")) m.put(k, s(p, k));
        m.put("AppID", "M" + next());
        m.put("CreateTime", now());
        members.add(m);
        if (isFarmer(m)) {
            for (JsonElement c : data.getAsJsonArray("RegisterCoupons")) coupon(m, c.getAsJsonObject());
            Map<String, Object> by = find(members, "MobilePhone", s(p, "ByRecommend"));
            if (by != null && by != m && isFarmer(by)) coupon(by, data.getAsJsonObject("RecommendCoupon"));
        }
        return user(m, issue(m));
    }

    private static Map<String, Object> login(Map<String, String> p) {
        Map<String, Object> m = find(members, "MobilePhone", s(p, "MobilePhone"));
        if (m == null) throw new Fail("40100", "该手机号未注册");
        if (!m.get("Password").equals(s(p, "Password"))) throw new Fail("40101", "密码错误");
        if ("1".equals(m.get("Disabled"))) throw new Fail("40009", "您的账号已被停用");
        m.put("RegistrationID", s(p, "RegistrationID"));
        return user(m, issue(m));
    }

    private static Map<String, Object> renew(Map<String, String> p) {
        Map<String, Object> m = find(members, "AppID", s(p, "AppID"));
        if (m == null || !m.get("Password").equals(s(p, "Password"))) throw new Fail("40002", "登录信息已失效，请重新登录");
        String token = issue(m);
        return ok("Access_Token", token, "ExpireTime", tokens.get(token).get("ExpireTime"));
    }

    private static String issue(Map<String, Object> m) {
        String token = UUID.randomUUID().toString().replace("-", "");
        long expires = System.currentTimeMillis() + LIFETIME;
        tokens.put(token, map("AppID", m.get("AppID"), "Expires", expires, "Grace", 0L,
                "ExpireTime", LocalDateTime.ofInstant(Instant.ofEpochMilli(expires), ZoneId.systemDefault()).format(TIME)));
        return token;
    }

    /** The member whose token came with the request, or 40004 (unknown or expired) / 40001 (disabled). */
    private static Map<String, Object> me(Map<String, String> p) {
        Map<String, Object> t = tokens.get(s(p, "Access_Token"));
        if (t == null) throw new Fail("40004", "Access_Token无效");
        long now = System.currentTimeMillis();
        if (now > (long) t.get("Expires")) {
            if ((long) t.get("Grace") == 0) {
                t.put("Grace", now + GRACE);
                throw new Fail("40004", "Access_Token已过期");
            }
            if (now > (long) t.get("Grace")) throw new Fail("40004", "Access_Token已过期");
        }
        Map<String, Object> m = find(members, "AppID", t.get("AppID"));
        if ("1".equals(m.get("Disabled"))) throw new Fail("40001", "您的账号已被停用");
        return m;
    }

    private static boolean isFarmer(Map<String, Object> m) {
        return "Farmer".equals(m.get("MemberExpertTypeCode"));
    }

    private static Map<String, Object> farmer(Map<String, String> p) {
        Map<String, Object> m = me(p);
        if (!isFarmer(m)) throw new Fail("40200", "仅农户可以操作");
        return m;
    }

    private static Map<String, Object> merchant(Map<String, String> p) {
        Map<String, Object> m = me(p);
        if (isFarmer(m)) throw new Fail("40200", "仅服务商可以操作");
        return m;
    }

    /** The user object of API.md section 2: every stored key but the password, with the token. */
    private static Map<String, Object> user(Map<String, Object> m, String token) {
        Map<String, Object> u = ok(m);
        u.remove("Password");
        u.put("Access_Token", token);
        u.put("ExpireTime", tokens.get(token).get("ExpireTime"));
        u.put("ForumTopicsType", data.get("ForumTopicsType"));
        u.put("version", latest);
        return u;
    }

    private static Map<String, Object> update(Map<String, String> p) {
        Map<String, Object> m = me(p);
        for (String k : FIELDS) {
            String v = p.get(k);
            if (v == null) continue;
            if (k.equals("CertificateImageList")) m.put(k, images(v));
            else if (k.equals("Portrait") || k.startsWith("IDNumberPicture")) m.put(k, images(v).stream().findFirst().orElse(""));
            else m.put(k, v);
        }
        if (p.get("ProvinceID") != null) {
            m.put("Province", regions.getOrDefault(s(p, "ProvinceID"), ""));
            m.put("City", regions.getOrDefault(s(p, "CityID"), ""));
            m.put("County", regions.getOrDefault(s(p, "CountyID"), ""));
        }
        if (s(p, "UpdateTypes").equals("2")) {
            m.put("StatusCode", "Applying");
            m.put("NotByReason", "");
        }
        return user(m, s(p, "Access_Token"));
    }

    private static Map<String, Object> findPassword(Map<String, String> p) {
        Map<String, Object> m = find(members, "MobilePhone", s(p, "MobilePhone"));
        if (m == null) throw new Fail("40107", "该手机号未注册");
        if (s(p, "Password").isEmpty()) throw new Fail("40107", "密码不能为空");
        m.put("Password", s(p, "Password"));
        return ok();
    }

    private static Map<String, Object> download(Map<String, String> p) {
        String[] have = s(p, "Version").split("\\."), want = latest.split("\\.");
        int cmp = 0;
        for (int i = 0; cmp == 0 && i < Math.max(have.length, want.length); i++)
            cmp = Integer.compare(i < have.length ? number(have[i]) : 0, i < want.length ? number(want[i]) : 0);
        JsonObject v = data.getAsJsonObject("Version");
        return ok("IsUpdate", String.valueOf(cmp < 0), "Mandatory", String.valueOf(cmp < 0 && mandatory),
                "Link", v.get("Link").getAsString(), "Cotent", v.get("Cotent").getAsString(), "Version", latest);
    }

    /** SendType 1 register (new phone), 2 reset password (known phone), 3 change phone (new phone, with the token). */
    private static Map<String, Object> sendCode(Map<String, String> p) {
        String phone = s(p, "MobilePhone"), type = s(p, "SendType");
        Object appId = type.equals("3") ? me(p).get("AppID") : null;
        boolean known = find(members, "MobilePhone", phone) != null;
        if (!phone.matches("1\\d{10}")) throw new Fail("40101", "请输入正确的手机号码");
        if (type.equals("1") && known) throw new Fail("40101", "该手机号已注册");
        if (type.equals("2") && !known) throw new Fail("40102", "该手机号未注册");
        if (type.equals("3") && known) throw new Fail("40101", "该手机号已被使用");
        if (!List.of("1", "2", "3").contains(type)) throw new Fail("40102", "发送类型错误");
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        codes.put(phone + "/" + type, map("Code", code, "AppID", appId));
        lastCodes.put(phone, code);
        return ok("MobilePhone", phone); // the code goes by SMS only; CheckPhoneByCode checks it
    }

    private static Map<String, Object> checkCode(Map<String, String> p) {
        String key = s(p, "MobilePhone") + "/" + s(p, "SendType");
        Map<String, Object> c = codes.get(key);
        if (c == null || !c.get("Code").equals(s(p, "SendCode"))) throw new Fail("40103", "验证码错误");
        codes.remove(key);
        if (c.get("AppID") == null) return ok();
        Map<String, Object> m = find(members, "AppID", c.get("AppID"));
        m.put("MobilePhone", s(p, "MobilePhone"));
        return user(m, issue(m));
    }

    // ---- messages, coupons, favourites, questions

    static void message(Object appId, String type, String content, Object demandId) {
        messages.add(map("ID", next(), "AppID", appId, "Content", content, "CreateTime", now(), "ForeignKeyID", demandId,
                "MessageState", "0", "TypeCode", type));
    }

    /** Newest first; the messages handed out count as read from then on. */
    private static Map<String, Object> messageList(Map<String, String> p) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : page(newest(all(messages, "AppID", me(p).get("AppID"))), p)) {
            out.add(new LinkedHashMap<>(m));
            m.put("MessageState", "1");
        }
        return ok("MessageList", out);
    }

    /** Removes the caller's items whose idKey is among Ids (comma-separated). */
    private static Map<String, Object> remove(List<Map<String, Object>> list, String idKey, String ownerKey, Map<String, String> p) {
        Object owner = me(p).get("AppID");
        List<String> ids = List.of(s(p, "Ids").split(","));
        if (!list.removeIf(x -> owner.equals(x.get(ownerKey)) && ids.contains(x.get(idKey)))) throw new Fail("40200", "删除失败");
        return ok();
    }

    private static void coupon(Map<String, Object> m, JsonObject rule) {
        String id = next();
        coupons.add(map("Id", id, "CouponNum", "C" + id, "CouponStates", "notused", "CreateTime", today(),
                "EndTime", LocalDate.now().plusDays(rule.get("Days").getAsLong()).toString(), "FarmerId", m.get("AppID"),
                "IsStartUsing", "1", "ServiceId", "", "Source", rule.get("Source").getAsString()));
    }

    private static String couponState(Map<String, Object> c) {
        return c.get("CouponStates").equals("notused") && today().compareTo((String) c.get("EndTime")) > 0 ? "overdue" : (String) c.get("CouponStates");
    }

    private static Map<String, Object> couponList(Map<String, String> p) {
        String want = s(p, "CouponStates");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : all(coupons, "FarmerId", me(p).get("AppID"))) {
            Map<String, Object> o = new LinkedHashMap<>(c);
            o.put("CouponStates", couponState(c));
            if (want.isEmpty() || want.equals("all") || want.equals(o.get("CouponStates"))) out.add(o);
        }
        return ok("CouponList", out);
    }

    private static Map<String, Object> ask(Map<String, String> p) {
        Map<String, Object> m = me(p);
        if (s(p, "Content").isEmpty()) throw new Fail("40200", "问题描述不能为空");
        String type = null;
        for (JsonElement t : data.getAsJsonArray("ForumTopicsType"))
            if (t.getAsJsonObject().get("Code").getAsString().equals(s(p, "ForumTopicsTypeCode"))) type = t.getAsJsonObject().get("Name").getAsString();
        if (type == null) throw new Fail("40200", "请选择问题类型");
        questions.add(map("ID", next(), "AppID", m.get("AppID"), "Name", m.get("Name"), "Content", s(p, "Content"),
                "ForumTopicsTypeCode", s(p, "ForumTopicsTypeCode"), "TypeName", type, "ImageSrcList", images(s(p, "ImageSrcList")),
                "ProvinceID", s(p, "ProvinceID"), "CityID", s(p, "CityID"), "CountyID", s(p, "CountyID"),
                "Address", region(p) + s(p, "Address"), "CreateTime", now(), "Answers", new ArrayList<Map<String, Object>>()));
        return ok();
    }

    /** Stores the images of an image field (API.md 3.4) and returns their URLs. */
    private static List<String> images(String field) {
        List<String> urls = new ArrayList<>();
        if (field.isEmpty()) return urls;
        try {
            JsonObject o = JsonParser.parseString(field).getAsJsonObject();
            JsonElement values = o.get("Values");
            for (JsonElement e : values.isJsonArray() ? values.getAsJsonArray() : JsonParser.parseString(values.getAsString()).getAsJsonArray()) {
                String path = "/Upload/" + o.get("Types").getAsString() + "/" + next() + "_" + e.getAsJsonObject().get("FileName").getAsString();
                uploads.put(path, Base64.getMimeDecoder().decode(e.getAsJsonObject().get("ImageSource").getAsString()));
                urls.add("http://api.farmservice.example" + path);
            }
        } catch (RuntimeException e) {
            throw new Fail("40101", "图片上传失败");
        }
        return urls;
    }

    // ---- demands

    private static Map<String, Object> submit(Map<String, String> p) {
        Map<String, Object> m = farmer(p);
        String service = join(s(p, "ServiceTypeList"), s(p, "SupplyServiceOther")), crops = join(s(p, "CropCodeNameList"), s(p, "CropsOther"));
        boolean missing = service.isEmpty() || crops.isEmpty();
        for (String k : List.of("StartTime", "EndTime", "FinalTender", "ServiceArea", "FarmerWritePrice", "ContactPhone", "AddressDeail"))
            missing |= s(p, k).isEmpty();
        if (missing) throw new Fail("40200", "请完整填写需求单内容");
        String id = next();
        Map<String, Object> c = find(coupons, "Id", s(p, "CouponId"));
        if (!s(p, "CouponId").isEmpty()) {
            if (c == null || !c.get("FarmerId").equals(m.get("AppID")) || !couponState(c).equals("notused")) throw new Fail("40200", "优惠券不可用");
            c.put("CouponStates", "alreadyused");
        }
        Map<String, Object> d = map("DId", id, "DemandNum", "XQ" + today().replace("-", "") + id, "AppID", m.get("AppID"), "CreateTime", now(),
                "State", "Ing", "Winner", "", "FinalPrice", null, "Evaluate", null, "EvaluateRemark", null, "FarmerDeleted", false,
                "ServiceTypeUnion", service, "CropsUnion", crops, "DemandAddress", region(p) + s(p, "AddressDeail"));
        for (String k : DEMAND) d.put(k, s(p, k));
        demands.add(d);
        return ok();
    }

    /** The farmer's view: 抢单中, 合作中, 待评价, 已完成, 已取消 or 已过期 (no partner chosen by EndTime). */
    static String state(Map<String, Object> d) {
        switch ((String) d.get("State")) {
            case "Cancelled": return "已取消";
            case "Evaluated": return "已完成";
            case "Completed": return "待评价";
        }
        if (!"".equals(d.get("Winner"))) return "合作中";
        return today().compareTo((String) d.get("EndTime")) > 0 ? "已过期" : "抢单中";
    }

    /** A merchant's view through his grab b: 待选择, 合作中, 待评价, 已完成, 已放弃, 未中标, 已取消 or 已过期. */
    static String state(Map<String, Object> d, Map<String, Object> b) {
        if ((boolean) b.get("GaveUp")) return "已放弃";
        if (!"".equals(d.get("Winner")) && !b.get("RId").equals(d.get("Winner"))) return "未中标";
        return state(d).equals("抢单中") ? "待选择" : state(d);
    }

    private static Map<String, Object> demand(String id) {
        Map<String, Object> d = find(demands, "DId", id);
        if (d == null) throw new Fail("40200", "需求单不存在");
        return d;
    }

    private static Map<String, Object> own(Map<String, String> p, Map<String, Object> m) {
        Map<String, Object> d = demand(s(p, "DId"));
        if (!d.get("AppID").equals(m.get("AppID"))) throw new Fail("40200", "需求单不存在");
        return d;
    }

    private static Map<String, Object> bid(Map<String, Object> d, Map<String, Object> m) {
        for (Map<String, Object> b : bids)
            if (b.get("DId").equals(d.get("DId")) && b.get("AppID").equals(m.get("AppID"))) return b;
        return null;
    }

    private static List<Map<String, Object>> active(Map<String, Object> d) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> b : all(bids, "DId", d.get("DId")))
            if (!(boolean) b.get("GaveUp")) out.add(b);
        return out;
    }

    /** The grab the caller (farmer owning the demand) names with RId. */
    private static Map<String, Object> record(Map<String, String> p, Map<String, Object> m) {
        Map<String, Object> b = find(bids, "RId", s(p, "RId"));
        if (b == null || (boolean) b.get("GaveUp") || !demand((String) b.get("DId")).get("AppID").equals(m.get("AppID")))
            throw new Fail("40200", "抢单记录不存在");
        return b;
    }

    /** One demand as the viewer sees it: stored fields plus farmer, partner, counts and state. */
    private static Map<String, Object> item(Map<String, Object> d, Map<String, Object> viewer, boolean detail) {
        Map<String, Object> o = new LinkedHashMap<>(d), f = find(members, "AppID", d.get("AppID"));
        Map<String, Object> win = find(bids, "RId", d.get("Winner")), b = isFarmer(viewer) ? win : bid(d, viewer);
        boolean owner = f == viewer;
        o.put("FarmerName", f.get("Name"));
        o.put("FarmerPortrait", f.get("Portrait"));
        o.put("FAddress", d.get("DemandAddress"));
        o.put("RobDemandCount", String.valueOf(active(d).size()));
        o.put("IsCooperation", win == null ? "0" : "1");
        o.put("IsBid", b != null && b == win ? "1" : "0");
        o.put("IsUnionRule", b == null ? "0" : b.get("IsUnionRule"));
        o.put("DemandState", isFarmer(viewer) || b == null ? state(d) : state(d, b));
        if (!owner && (isFarmer(viewer) || b == null || !"1".equals(b.get("IsShowPhone")))) o.put("ContactPhone", mask((String) d.get("ContactPhone")));
        if (!isFarmer(viewer) && b != null && b != win) o.put("FinalPrice", (boolean) b.get("GaveUp") ? null : "");
        Map<String, Object> s = isFarmer(viewer) ? (win == null ? null : find(members, "AppID", win.get("AppID"))) : viewer;
        if (s != null) servicer(o, s, detail);
        return o;
    }

    private static void servicer(Map<String, Object> o, Map<String, Object> s, boolean stats) {
        String address = "" + s.get("Province") + s.get("City") + s.get("County") + s.get("Address");
        o.put("ServicerId", s.get("AppID"));
        o.put("ServicerName", "".equals(s.get("CallMan")) ? s.get("Name") : s.get("CallMan"));
        o.put("ServerName", s.get("MemberCompany"));
        o.put("ServicerPortrait", s.get("Portrait"));
        o.put("ServicerAddress", address);
        o.put("SAddress", address);
        o.put("MyTools", s.get("MyTools"));
        if (!stats) return;
        int done = 0;
        for (Map<String, Object> d : demands)
            if (List.of("Completed", "Evaluated").contains(d.get("State")) && bid(d, s) != null && bid(d, s).get("RId").equals(d.get("Winner"))) done++;
        o.put("RobDemandCount", String.valueOf(all(bids, "AppID", s.get("AppID")).size()));
        o.put("SuccessDemandCount", String.valueOf(done));
    }

    private static List<Object> records(Map<String, Object> d) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> b : active(d)) {
            Map<String, Object> o = map("DId", d.get("DId"), "RId", b.get("RId"), "ServiceWritePrice", b.get("ServiceWritePrice"),
                    "IsUnionRule", b.get("IsUnionRule"), "IsShowPhone", b.get("IsShowPhone"),
                    "IsCooperation", "".equals(d.get("Winner")) ? "0" : b.get("RId").equals(d.get("Winner")) ? "1" : "2");
            Map<String, Object> s = find(members, "AppID", b.get("AppID"));
            servicer(o, s, true);
            o.put("ServiceTypeUnion", s.get("MyService"));
            out.add(o);
        }
        return out;
    }

    /** The caller's demands (farmer) or grabs (merchant) whose state is in states, newest first. */
    private static Map<String, Object> list(Map<String, String> p, List<String> states) {
        Map<String, Object> m = me(p);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> d : newest(demands)) {
            Map<String, Object> b = bid(d, m);
            if (isFarmer(m) ? d.get("AppID").equals(m.get("AppID")) && !(boolean) d.get("FarmerDeleted") && states.contains(state(d))
                    : b != null && !(boolean) b.get("Deleted") && states.contains(state(d, b))) {
                Map<String, Object> o = item(d, m, false);
                if (b != null) o.put("RId", b.get("RId"));
                out.add(o);
            }
        }
        return ok("DemandList", page(out, p));
    }

    /** Open demands to grab (bid deadline not passed, no partner yet, not grabbed by the caller), searched and filtered. */
    private static Map<String, Object> grabList(Map<String, String> p) {
        Map<String, Object> m = merchant(p);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> d : newest(demands))
            if (state(d).equals("抢单中") && today().compareTo((String) d.get("FinalTender")) <= 0 && bid(d, m) == null && matches(d, p))
                out.add(item(d, m, false));
        return ok("DemandList", page(out, p));
    }

    /** Completed and evaluated demands of every farmer, shown to farmers as success cases. */
    private static Map<String, Object> successCases(Map<String, String> p) {
        Map<String, Object> m = me(p);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> d : newest(demands))
            if (d.get("State").equals("Evaluated") && matches(d, p)) out.add(item(d, m, false));
        return ok("DemandList", page(out, p));
    }

    private static boolean matches(Map<String, Object> d, Map<String, String> p) {
        String words = "" + d.get("ServiceTypeUnion") + d.get("CropsUnion") + d.get("DemandAddress") + d.get("DemandNum") + d.get("SpecialDemand")
                + find(members, "AppID", d.get("AppID")).get("Name");
        if (!words.contains(s(p, "KeyWords").trim())) return false;
        if (!s(p, "StartTime").isEmpty() && ((String) d.get("EndTime")).compareTo(s(p, "StartTime")) < 0) return false;
        if (!s(p, "EndTime").isEmpty() && ((String) d.get("StartTime")).compareTo(s(p, "EndTime")) > 0) return false;
        if (!s(p, "ServiceTypeCode").isEmpty() && !List.of(((String) d.get("ServiceTypeCodeList")).split("/")).contains(s(p, "ServiceTypeCode"))) return false;
        return s(p, "AreaIds").isEmpty() || inArea(s(p, "AreaIds"), (String) d.get("ProvinceID"));
    }

    /** Whether the province lies in the area (an area without provinces, 全国, holds them all). */
    static boolean inArea(String areaId, String provinceId) {
        for (JsonElement a : data.getAsJsonArray("Areas")) {
            JsonObject o = a.getAsJsonObject();
            if (o.get("ID").getAsString().equals(areaId))
                return o.getAsJsonArray("ProvinceIDs").isEmpty() || o.getAsJsonArray("ProvinceIDs").contains(new JsonPrimitive(provinceId));
        }
        return false;
    }

    private static Map<String, Object> grab(Map<String, String> p) {
        Map<String, Object> m = merchant(p), d = demand(s(p, "DId"));
        if (!state(d).equals("抢单中") || today().compareTo((String) d.get("FinalTender")) > 0) throw new Fail("40200", "该需求单已停止抢单");
        if (bid(d, m) != null) throw new Fail("40200", "您已抢过该需求单");
        if (s(p, "ServiceWritePrice").isEmpty()) throw new Fail("40200", "请输入价格");
        bids.add(map("RId", next(), "DId", d.get("DId"), "AppID", m.get("AppID"), "ServiceWritePrice", s(p, "ServiceWritePrice"),
                "IsUnionRule", s(p, "IsUnionRule").equals("1") ? "1" : "0", "IsShowPhone", "0", "GaveUp", false, "Deleted", false, "CreateTime", now()));
        message(d.get("AppID"), "ByRobRemind", "服务商" + m.get("Name") + "抢了您的需求单" + d.get("DemandNum"), d.get("DId"));
        message(m.get("AppID"), "RobRemind", "您已抢需求单" + d.get("DemandNum") + "，请等待农户选择", d.get("DId"));
        return ok();
    }

    private static Map<String, Object> callMe(Map<String, String> p) {
        Map<String, Object> b = record(p, farmer(p)), d = demand((String) b.get("DId"));
        b.put("IsShowPhone", "1");
        message(b.get("AppID"), "ShowPhone", "农户向您公开了需求单" + d.get("DemandNum") + "的联系电话", d.get("DId"));
        return ok();
    }

    private static Map<String, Object> together(Map<String, String> p) {
        Map<String, Object> b = record(p, farmer(p)), d = demand((String) b.get("DId"));
        if (!state(d).equals("抢单中")) throw new Fail("40200", "该需求单已选择合作服务商");
        d.put("Winner", b.get("RId"));
        for (Map<String, Object> o : active(d))
            message(o.get("AppID"), o == b ? "Cooperation" : "NotCooperation",
                    (o == b ? "农户选择与您合作需求单" : "农户已选择其他服务商合作需求单") + d.get("DemandNum"), d.get("DId"));
        return ok();
    }

    private static Map<String, Object> cancel(Map<String, String> p) {
        Map<String, Object> d = own(p, farmer(p));
        if (!state(d).equals("抢单中")) throw new Fail("40200", "该需求单不能取消");
        d.put("State", "Cancelled");
        for (Map<String, Object> b : active(d)) message(b.get("AppID"), "Cancel", "农户取消了需求单" + d.get("DemandNum"), d.get("DId"));
        return ok();
    }

    private static Map<String, Object> complete(Map<String, String> p) {
        Map<String, Object> m = merchant(p), d = demand(s(p, "DId")), b = bid(d, m);
        if (b == null || !state(d, b).equals("合作中")) throw new Fail("40200", "该需求单不在合作中");
        if (s(p, "FinalPrice").isEmpty()) throw new Fail("40200", "请输入最终价格");
        d.put("State", "Completed");
        d.put("FinalPrice", s(p, "FinalPrice"));
        message(d.get("AppID"), "ByComplete", "服务商已完成需求单" + d.get("DemandNum") + "，请评价", d.get("DId"));
        message(m.get("AppID"), "Complete", "您已完成需求单" + d.get("DemandNum") + "，等待农户评价", d.get("DId"));
        return ok();
    }

    private static Map<String, Object> giveUp(Map<String, String> p) {
        Map<String, Object> m = merchant(p), d = demand(s(p, "DId")), b = bid(d, m);
        if (b == null || !List.of("待选择", "合作中").contains(state(d, b))) throw new Fail("40200", "该需求单不能放弃");
        b.put("GaveUp", true);
        if (b.get("RId").equals(d.get("Winner"))) d.put("Winner", "");
        message(d.get("AppID"), "ByGiveUp", "服务商" + m.get("Name") + "放弃了需求单" + d.get("DemandNum"), d.get("DId"));
        return ok();
    }

    private static Map<String, Object> evaluate(Map<String, String> p) {
        Map<String, Object> d = own(p, farmer(p));
        String level = LEVELS.get(s(p, "level"));
        if (level == null) throw new Fail("40200", "请先进行评价");
        if (!d.get("State").equals("Completed")) throw new Fail("40200", "该需求单不在待评价状态");
        d.put("State", "Evaluated");
        d.put("Evaluate", level);
        d.put("EvaluateRemark", s(p, "Remark"));
        message(find(bids, "RId", d.get("Winner")).get("AppID"), "Evaluate", "农户评价了需求单" + d.get("DemandNum") + "：" + level, d.get("DId"));
        return ok();
    }

    /** Ids: a farmer's closed demand (DId) or quick demand (DId), a merchant's closed grab (RId). */
    private static Map<String, Object> deleteDemand(Map<String, String> p) {
        Map<String, Object> m = me(p), d = find(demands, "DId", s(p, "Ids")), b = find(bids, "RId", s(p, "Ids"));
        if (isFarmer(m) && d != null && d.get("AppID").equals(m.get("AppID")) && CLOSED.contains(state(d))) d.put("FarmerDeleted", true);
        else if (!isFarmer(m) && b != null && b.get("AppID").equals(m.get("AppID")) && CLOSED.contains(state(demand((String) b.get("DId")), b))) b.put("Deleted", true);
        else if (!isFarmer(m) || !fastDemands.removeIf(x -> x.get("DId").equals(s(p, "Ids")) && x.get("AppID").equals(m.get("AppID"))))
            throw new Fail("40200", "删除失败");
        return ok();
    }

    // ---- helpers

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    static String today() {
        return LocalDate.now().toString();
    }

    static String next() {
        return String.valueOf(++seq);
    }

    static String s(Map<String, String> p, String key) {
        return Objects.toString(p.get(key), "");
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = map("code", "0");
        m.putAll(map(kv));
        return m;
    }

    static Map<String, Object> ok(Map<String, Object> fields) {
        Map<String, Object> m = ok();
        m.putAll(fields);
        return m;
    }

    static Map<String, Object> find(List<Map<String, Object>> list, String key, Object value) {
        for (Map<String, Object> m : list)
            if (Objects.equals(m.get(key), value)) return m;
        return null;
    }

    static List<Map<String, Object>> all(List<Map<String, Object>> list, String key, Object value) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : list)
            if (Objects.equals(m.get(key), value)) out.add(m);
        return out;
    }

    static <T> List<T> newest(List<T> list) {
        List<T> out = new ArrayList<>(list);
        Collections.reverse(out);
        return out;
    }

    static <T> List<T> page(List<T> list, Map<String, String> p) {
        int size = s(p, "PageSize").isEmpty() ? Integer.MAX_VALUE : number(s(p, "PageSize"));
        long from = Math.min((long) number(s(p, "PageIndex")) * size, list.size());
        return list.subList((int) from, (int) Math.min(from + size, list.size()));
    }

    static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String join(String a, String b) {
        return a.isEmpty() || b.isEmpty() ? a + b : a + "/" + b;
    }

    static String region(Map<String, String> p) {
        return regions.getOrDefault(s(p, "ProvinceID"), "") + regions.getOrDefault(s(p, "CityID"), "") + regions.getOrDefault(s(p, "CountyID"), "");
    }

    static String mask(String phone) {
        return phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : "****";
    }
}
