#!/usr/bin/env python3
"""Stand-in for the app's backend, which can't be had here.

It serves, on 127.0.0.1 only, what the app's network code calls:
  - the business API  /api/...            (BackendApiClient: JSON body, "Authorization: Bearer <token>")
  - the cloud functions POST /functions/<name>  (CloudBaseClient.callFunction: JSON params, the login
    token inside params as "token", the operation in "action")
  - the upgrade check POST /api/common/appUpgradeInfo  (AppUpgradeApiClient.postForm, form-urlencoded)
Every answer is the envelope {"code": 0, "message": "...", "data": ...}; code 401 means "not logged in".
State (users, tokens, profiles, health rows, diary, tasks, chats, peers, doctor data...) lives in memory and,
with --state FILE, is written to that JSON file after each change and read back at start.

Sign-in is a plain stand-in: /api/auth/sms/send makes a random 6-digit code, prints it to stderr and keeps it
for GET /__stand-in/sms?phone=..; WeChat login with any non-blank code gives a WeChat user.
Doctor accounts: a phone listed in --doctor-phones (comma separated), or made one later through
GET /__stand-in/make-doctor?phone=.. (the user is created if needed).
Other debug paths (tests): GET /__stand-in/user?phone=.. (that user's whole stored state),
POST /__stand-in/release (JSON {app_package, appVersion, downloadUrl?, updateContent?, forceUpdate?, title?,
apkSize?}) publishes an app version that /api/common/appUpgradeInfo then offers; its APK is served at
/__stand-in/apk/<app_package>-<appVersion>.apk.

Body summary (此刻身体小结): GET /api/health/body-summary reads that user's stored daily rows (each metric's latest
reading against its mean) in the current shichen (时辰); no rows give data null.

Paths beyond those the app names (for the screens that still lack their calls): users create appointment and
contract requests with POST /api/doctor/appointments and POST /api/doctor/contracts/requests ({doctorId, ...});
doctors answer them with POST or PUT .../<id>/accept|reject; PUT/DELETE /api/diary/entries/<id>;
GET /api/chat/sessions/<id>/messages, DELETE /api/chat/sessions/<id>; GET /api/doctor/patients[/<userId>].

Start: python3 stubs/backend/server.py --port 8080   (--port 0 picks a free port; the first stdout line is
"PORT <n>").
"""
import argparse
import json
import os
import random
import re
import secrets
import sys
import threading
import time
from datetime import date, datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

LOCK = threading.RLock()
S = {}          # whole state, see fresh_state()
ARGS = None


def fresh_state():
    return {"seq": 0, "users": {}, "tokens": {}, "sms": {}, "peerRequests": [], "consultations": [],
            "corrections": [], "appointments": [], "contracts": [], "releases": {}, "events": []}


class Fail(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code, self.message = code, message


def log(*a):
    print("[backend]", *a, file=sys.stderr, flush=True)


def now_ms():
    return int(time.time() * 1000)


def iso_now():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def today():
    return date.today().isoformat()


def next_id(prefix):
    S["seq"] += 1
    return "%s%d" % (prefix, S["seq"])


def num(v, default=0):
    try:
        f = float(v)
        return int(f) if f == int(f) else f
    except (TypeError, ValueError):
        return default


def page(items, q, default_limit=20):
    """limit/offset paging as the callers send it; data {"list","total","hasMore"}."""
    limit = int(num(q.get("limit"), default_limit)) or default_limit
    offset = int(num(q.get("offset"), 0))
    chunk = items[offset:offset + limit]
    return {"list": chunk, "total": len(items), "hasMore": offset + len(chunk) < len(items)}


def in_range(d, q):
    s, e = q.get("startDate") or "", q.get("endDate") or ""
    return (not s or d >= s) and (not e or d <= e)


# ---------------------------------------------------------------- users and tokens

def new_user(phone, nickname=None, wechat=None):
    uid = next_id("u")
    doctor = bool(phone) and phone in ARGS.doctor_phones
    u = {"userId": uid, "phone": phone, "password": None, "avatar": "", "created_at": iso_now(), "isDoctor": doctor,
         "nickname": nickname or (("顾问" if doctor else "用户") + phone[-4:] if phone else "微信用户"),
         "wechat": wechat, "profile": {}, "moonPoints": 0}
    S["users"][uid] = u
    return u


def user_by_phone(phone):
    return next((u for u in S["users"].values() if u["phone"] and u["phone"] == phone), None)


def issue_token(u):
    t = secrets.token_hex(24)
    S["tokens"][t] = u["userId"]
    return {"token": t, "userId": u["userId"], "phone": u["phone"] or "", "nickname": u["nickname"],
            "isDoctor": u["isDoctor"], "role": role(u)}


def role(u):
    return "doctor" if u["isDoctor"] else "user"


def user_of(token):
    uid = S["tokens"].get(token or "")
    if not uid:
        raise Fail(401, "未登录或 token 无效")
    return S["users"][uid]


def col(u, key, default):
    """a per-user collection, made on first use"""
    if key not in u:
        u[key] = default
    return u[key]


def check_phone(phone):
    if not re.fullmatch(r"1\d{10}", phone or ""):
        raise Fail(3001, "手机号格式不正确")


def take_code(phone, code, fail_code=2001):
    sent = S["sms"].get(phone)
    if not sent or sent["code"] != (code or "").strip() or now_ms() - sent["at"] > 5 * 60 * 1000:
        raise Fail(fail_code, "验证码错误或已过期")
    del S["sms"][phone]


# ---------------------------------------------------------------- routing tables

ROUTES = []      # (method, regex, needs_login, handler(u, body, query, *groups))
FUNCTIONS = {}   # (function name, action) -> handler(u, params)


def api(method, pattern, login=True):
    def deco(fn):
        ROUTES.append((method, re.compile("^" + pattern + "$"), login, fn))
        return fn
    return deco


def fn(name, *actions):
    def deco(f):
        for a in actions:
            FUNCTIONS[(name, a)] = f
        return f
    return deco


# ---------------------------------------------------------------- auth

@api("POST", "/api/auth/sms/send", login=False)
def sms_send(u, b, q):
    phone = str(b.get("phone") or "")
    check_phone(phone)
    code = "%06d" % random.randint(0, 999999)
    S["sms"][phone] = {"code": code, "at": now_ms(), "type": b.get("type") or "login"}
    log("SMS code for %s (%s): %s" % (phone, b.get("type") or "login", code))
    return None, "验证码已发送"


@api("POST", "/api/auth/login/code", login=False)
def login_code(u, b, q):
    phone = str(b.get("phone") or "")
    check_phone(phone)
    take_code(phone, str(b.get("code") or ""))
    # 未注册手机号验证码登录后将自动注册
    return issue_token(user_by_phone(phone) or new_user(phone)), "OK"


@api("POST", "/api/auth/login/password", login=False)
def login_password(u, b, q):
    phone = str(b.get("phone") or "")
    check_phone(phone)
    u = user_by_phone(phone)
    if not u or not u.get("password"):
        raise Fail(2002, "账号不存在或未设置密码")
    if u["password"] != b.get("password"):
        raise Fail(2003, "密码错误")
    return issue_token(u), "OK"


@api("POST", "/api/auth/register", login=False)
def register(u, b, q):
    phone = str(b.get("phone") or "")
    check_phone(phone)
    if not b.get("password"):
        raise Fail(3002, "请设置密码")
    take_code(phone, str(b.get("code") or ""))
    u = user_by_phone(phone)
    if u and u.get("password"):
        raise Fail(3003, "该手机号已注册")
    u = u or new_user(phone)
    u["password"] = b["password"]
    return None, "注册成功"


@api("POST", "/api/auth/password/reset", login=False)
def reset_password(u, b, q):
    phone = str(b.get("phone") or "")
    take_code(phone, str(b.get("code") or ""), 4001)
    u = user_by_phone(phone)
    if not u:
        raise Fail(4002, "账号不存在")
    if not b.get("newPassword"):
        raise Fail(3002, "请设置密码")
    u["password"] = b["newPassword"]
    return None, "重置密码成功"


@api("POST", "/api/auth/login/wechat", login=False)
def login_wechat(u, b, q):
    code = str(b.get("code") or "").strip()
    if not code:
        raise Fail(5001, "微信授权失败")
    # plain stand-in for WeChat sign-in: the authorization code names the WeChat account
    openid = "wx_" + code
    u = next((x for x in S["users"].values() if x.get("wechat") == openid), None) or new_user("", "微信用户", openid)
    return issue_token(u), "OK"


# ---------------------------------------------------------------- user

def me(u):
    return {"userId": u["userId"], "phone": u["phone"] or "", "nickname": u["nickname"], "avatar": u["avatar"],
            "role": role(u), "isDoctor": u["isDoctor"], "created_at": u["created_at"],
            "hasProfile": bool(u["profile"].get("birthYear"))}


@api("GET", "/api/user/me")
def user_me(u, b, q):
    return me(u)


def member_level(points):
    return next(name for floor, name in ((500, "金月会员"), (200, "银月会员"), (50, "新月会员"), (0, "普通会员"))
                if points >= floor)


def profile_view(u):
    p = dict(u["profile"])
    p.update({"userId": u["userId"], "phone": u["phone"] or "", "nickname": u["nickname"], "avatar": u["avatar"],
              "moonPoints": u["moonPoints"], "memberLevel": member_level(u["moonPoints"])})
    a = latest_analysis(u)
    if a:
        p["constitutionType"] = a.get("constitutionTendency") or a.get("mainIssues1") or ""
        p["tcmPattern"] = {"primary": a.get("mainIssues1") or "", "explanation": a.get("explanation") or ""}
    return p


@api("GET", "/api/user/profile")
def get_profile(u, b, q):
    return profile_view(u)


@api("POST", "/api/user/profile")
def post_profile(u, b, q):
    for k, v in b.items():
        if v is None or k in ("userId", "phone", "moonPoints", "memberLevel"):
            continue
        if k in ("nickname", "avatar"):
            u[k] = v
        else:
            u["profile"][k] = num(v) if k in ("birthYear", "avgPeriodLen", "avgCycleLen") else v
    u["profile"]["updatedAt"] = iso_now()
    return profile_view(u), "保存成功"


# ---------------------------------------------------------------- health rows from the ring

def upload(u, key, records, ident):
    rows = col(u, key, [])
    index = {ident(r): i for i, r in enumerate(rows)}
    n = 0
    for r in records or []:
        if not isinstance(r, dict) or "timestamp" not in r:
            continue
        r = {k: v for k, v in r.items() if v is not None}
        r["timestamp"] = int(num(r["timestamp"]))
        k = ident(r)
        if k in index:
            r["id"] = rows[index[k]]["id"]
            rows[index[k]] = r
        else:
            r["id"] = len(rows) + 1
            index[k] = len(rows)
            rows.append(r)
        n += 1
    rows.sort(key=lambda r: r["timestamp"])
    return {"uploadedCount": n, "total": len(rows)}


def download(u, key, q):
    since = int(num(q.get("since"), 0))
    rows = [r for r in col(u, key, []) if r["timestamp"] >= since]
    return page(rows, q, 100)


@api("POST", "/api/health/measurement-records/upload")
def mr_upload(u, b, q):
    return upload(u, "records", b.get("records"), lambda r: r["timestamp"])


@api("POST", "/api/health/daily-data/upload")
def dhd_upload(u, b, q):
    return upload(u, "daily", b.get("records"), lambda r: (r["timestamp"], r.get("deviceMacAddress") or ""))


@api("GET", "/api/health/measurement-records")
def mr_download(u, b, q):
    return download(u, "records", q)


@api("GET", "/api/health/daily-data")
def dhd_download(u, b, q):
    return download(u, "daily", q)


# ---------------------------------------------------------------- tcm knowledge (a small fixed catalogue)

ORGANS = ["肝", "心", "脾", "肺", "肾"]
# organ -> short status by score tier: the tier whose centre (87.5, 60, 22.5 of 100) is nearest the average score
SHORT_STATUS = {"肝": ("疏达自如", "舒展偏弱", "气郁明显"), "心": ("安神充足", "安神不足", "心神失养"),
                "脾": ("运化有力", "运化偏弱", "运化不足"), "肺": ("清肃尚可", "宣降偏弱", "肺气不畅"),
                "肾": ("蓄养充足", "蓄养偏弱", "肾气亏虚")}
ORGAN_SYSTEM = {"肝": "足厥阴肝经", "心": "手少阴心经", "脾": "足太阴脾经", "肺": "手太阴肺经", "肾": "足少阴肾经"}
# organ -> acupoints (name, type, main use) and guasha routes
ACUPOINTS = {
    "肝": [("太冲", "原穴", "疏肝理气、平肝息风"), ("期门", "募穴", "疏肝健脾、理气活血"), ("肝俞", "背俞穴", "养肝明目")],
    "心": [("神门", "原穴", "宁心安神"), ("内关", "络穴", "宽胸理气、宁心止痛"), ("心俞", "背俞穴", "补益心气、养血安神")],
    "脾": [("足三里", "合穴", "健脾和胃、扶正培元"), ("三阴交", "交会穴", "健脾益血、调经"), ("脾俞", "背俞穴", "健脾化湿")],
    "肺": [("太渊", "原穴", "补肺益气"), ("列缺", "络穴", "宣肺解表"), ("肺俞", "背俞穴", "调补肺气")],
    "肾": [("太溪", "原穴", "滋阴益肾"), ("涌泉", "井穴", "引火归元、安神"), ("肾俞", "背俞穴", "温补肾阳")],
}
GUASHA = {"肝": ["胁肋部疏肝线", "足厥阴肝经小腿段"], "心": ["手少阴心经前臂段", "膻中至鸠尾线"],
          "脾": ["足太阴脾经小腿段", "中脘腹部线"], "肺": ["手太阴肺经前臂段", "肩背肺俞线"],
          "肾": ["腰骶肾俞线", "足少阴肾经小腿段"]}
# nature of a syndrome (found by key words in its name) -> constitution, way of treatment and advice
NATURES = [  # (key words, nature, constitution)
    (("阳虚", "寒"), "虚寒", "阳虚质"), (("阴虚", "燥"), "阴虚", "阴虚质"), (("郁", "滞"), "气郁", "气郁质"),
    (("湿热",), "湿热", "湿热质"), (("湿", "痰"), "痰湿", "痰湿质"), (("热", "火", "亢"), "实热", "湿热质"),
    (("瘀",), "血瘀", "血瘀质"), (("血虚",), "血虚", "气虚质"), ((), "气虚", "气虚质")]
ADVICE = {  # nature -> 情志调和, 四时调护, 饮膳调中, 导引调形 ("__all__" pools)
    "虚寒": ("保持心情舒畅，避免过度忧思", "注意腰腹与足部保暖，少吹空调", "宜温补，如羊肉、生姜、桂圆，少食生冷", "多晒太阳，练八段锦、快走以振奋阳气"),
    "阴虚": ("静心少躁，可练习冥想", "避免熬夜，秋冬注意润燥", "宜滋阴，如银耳、百合、梨，少食辛辣", "宜太极拳、瑜伽等舒缓运动，避免大汗"),
    "气郁": ("多与人交流，学会倾诉，听舒缓音乐", "春季尤重疏肝，多踏青散步", "宜疏肝理气，如玫瑰花茶、陈皮、佛手", "多做拉伸、慢跑，按揉太冲"),
    "湿热": ("戒急戒躁，保持平和", "避免潮湿闷热环境", "宜清热利湿，如薏米、绿豆、冬瓜，少油腻甜食", "坚持中等强度运动以助排湿"),
    "痰湿": ("保持积极心态，避免久坐懒动", "居处宜干燥通风", "宜健脾化湿，如山药、赤小豆、茯苓，少甜腻", "每日快走或慢跑三十分钟"),
    "实热": ("避免动怒，遇事冷静", "夏季注意防暑，避免暴晒", "宜清淡，如苦瓜、菊花茶，忌烟酒辛辣", "宜游泳等清凉运动"),
    "血瘀": ("保持心情愉悦，避免郁闷", "注意保暖，寒则血凝", "宜活血，如山楂、黑木耳、玫瑰花", "多做舒展运动，促进气血运行"),
    "血虚": ("避免思虑过度，保证休息", "避免久视耗血，注意保暖", "宜养血，如红枣、枸杞、猪肝、菠菜", "宜散步、太极等和缓运动"),
    "气虚": ("避免过度劳神，保持乐观", "避风寒，防感冒", "宜补气，如山药、黄芪、大枣、小米粥", "宜八段锦、慢走，避免大汗耗气"),
}
SHICHEN = [("子时", 23, "胆经", "宜安睡，养胆气"), ("丑时", 1, "肝经", "深睡养肝血"), ("寅时", 3, "肺经", "熟睡养肺气"),
           ("卯时", 5, "大肠经", "起床饮温水，助排便"), ("辰时", 7, "胃经", "按时吃早餐"), ("巳时", 9, "脾经", "专注工作，脾运最旺"),
           ("午时", 11, "心经", "小憩片刻养心"), ("未时", 13, "小肠经", "午后多饮水"), ("申时", 15, "膀胱经", "适量运动"),
           ("酉时", 17, "肾经", "晚餐宜清淡"), ("戌时", 19, "心包经", "放松心情，散步"), ("亥时", 21, "三焦经", "准备入睡")]
TAGS = [("轻养", 2), ("日养", 3), ("深养", 5)]


def organ_of(syndrome):
    return next((o for o in ORGANS if o in syndrome), "脾" if "中气" in syndrome else "肝")


def nature_of(syndrome):
    return next((n, c) for keys, n, c in NATURES if not keys or any(k in syndrome for k in keys))


def tonify(syndrome):
    return any(k in syndrome for k in ("虚", "不足", "不固", "下陷", "不纳"))


def meridian_advice(syndrome):
    organ = organ_of(syndrome)
    how = "补法" if tonify(syndrome) else "泻法"
    points = [{"itemNo": i + 1, "acupointName": n, "acupointType": t, "mainUse": use,
               "tonifyMethod": "顺经轻柔按揉%s 3 分钟" % n, "tonifySuitable": "虚证",
               "purgeMethod": "逆经重按%s 1 分钟" % n, "purgeSuitable": "实证",
               "safetyNote": "孕期、皮肤破损处慎用", "imageKey": "acu_" + n} for i, (n, t, use) in enumerate(ACUPOINTS[organ])]
    guasha = [{"itemNo": i + 1, "routeName": r, "tonifyMethod": "轻刮至微红", "tonifySuitable": "虚证",
               "purgeMethod": "重刮至出痧", "purgeSuitable": "实证", "safetyNote": "经期、空腹、饱食后不宜"}
              for i, r in enumerate(GUASHA[organ])]
    return {"syndrome": syndrome, "organSystem": ORGAN_SYSTEM[organ], "defaultMethod": how,
            "acupointImageKeys": [p["imageKey"] for p in points], "acupoints": points, "guasha": guasha}


def health_advice(syndrome):
    nature = nature_of(syndrome)[0]
    mood, season, food, move = ADVICE[nature]
    return {"syndrome": syndrome, "advice": {
        "情志调和": {"__all__": [mood]}, "四时调护": {"__all__": [season]},
        "时辰调序": {"__all__": ["%s（%s，%s）%s" % (n, "%02d-%02d点" % (h, (h + 2) % 24), m, t) for n, h, m, t in SHICHEN]},
        "饮膳调中": {"__all__": [food]}, "导引调形": {"__all__": [move]}}}


def syndrome_tasks(syndrome):
    """微习惯 of a syndrome: taskId "<syndrome>_<n>", built from its organ's points and its nature's advice"""
    organ, adv = organ_of(syndrome), ADVICE[nature_of(syndrome)[0]]
    texts = [("按揉%s穴" % ACUPOINTS[organ][0][0], "%s，每次 3 分钟" % ACUPOINTS[organ][0][2]),
             ("今日食养", adv[2]), ("导引一练", adv[3])]
    return [{"taskId": "%s_%d" % (syndrome, i + 1), "title": t, "description": d, "tag": TAGS[i][0],
             "moonPoints": TAGS[i][1], "buttonText": "完成打卡"} for i, (t, d) in enumerate(texts)]


def task_meta(task_id):
    syn, _, n = task_id.rpartition("_")
    if syn and n.isdigit() and 1 <= int(n) <= len(TAGS):
        return syndrome_tasks(syn)[int(n) - 1]
    # 每日签到不计月华值：应用在任务应答后才补交签到，只显示任务那次应答的 moonPoints
    return {"taskId": task_id, "title": "每日签到" if task_id == "daily_checkin" else task_id, "tag": "",
            "moonPoints": 0 if task_id == "daily_checkin" else 2}


# ---------------------------------------------------------------- tcm

# questionnaire answers -> points per syndrome
Q_RULES = [
    ("fear_cold_level", "比较怕", {"脾阳虚": 1, "肾阳虚": 2}), ("cold_hands_feet", "是", {"肾阳虚": 1, "脾阳虚": 1}),
    ("cold_food_tolerance", "怕", {"脾阳虚": 1}), ("cold_food_tolerance", "极怕", {"脾阳虚": 2, "寒湿困脾": 1}),
    ("dry_heat_feeling", "是", {"心阴虚": 1, "肝肾阴虚": 2}),
    ("sleep_quality", "差", {"心血虚": 2}), ("sleep_quality", "梦多易醒", {"心血虚": 1, "心阴虚": 1}),
    ("sleep_quality", "浅眠", {"心血虚": 1}),
    ("fatigue_level", "易疲劳", {"脾气虚": 1}), ("fatigue_level", "常疲劳", {"脾气虚": 2, "心气虚": 1}),
    ("emotion_state", "易烦躁", {"肝气郁结": 2}), ("emotion_state", "易悲观", {"肝气郁结": 1, "肺气虚": 1}),
    ("appetite_status", "差", {"脾气虚": 2}), ("bloating_after_meal", "偶有", {"寒湿困脾": 1}),
    ("bloating_after_meal", "常有", {"寒湿困脾": 2}), ("menstrual_flow", "少", {"肝血虚": 1}),
    ("menstrual_flow", "多", {"脾气虚": 1}), ("menstrual_color", "色淡", {"肝血虚": 1, "心血虚": 1}),
    ("menstrual_color", "紫黯/有块", {"肝气郁结": 1}), ("blood_clot", "偶有", {"肝气郁结": 1}),
    ("blood_clot", "常有", {"肝气郁结": 2}), ("premenstrual_symptoms", "乳房胀痛", {"肝气郁结": 2}),
    ("premenstrual_symptoms", "腰酸", {"肾阳虚": 1}), ("premenstrual_symptoms", "不适", {"肝气郁结": 1}),
    # the options of the questionnaire's item cards (睡眠与精神, 饮食与脾胃, 月经相关表现)
    ("sleep_quality", "入睡困难", {"心阴虚": 1, "肝气郁结": 1}), ("sleep_quality", "易醒多梦", {"心血虚": 1, "心阴虚": 1}),
    ("sleep_quality", "睡后仍乏", {"脾气虚": 1, "心血虚": 1}), ("fatigue_level", "中度", {"脾气虚": 1}),
    ("fatigue_level", "明显", {"脾气虚": 2, "心气虚": 1}), ("emotion_state", "烦躁", {"肝气郁结": 2}),
    ("emotion_state", "焦虑", {"肝气郁结": 1, "心血虚": 1}), ("emotion_state", "易叹气", {"肝气郁结": 2}),
    ("emotion_state", "低落", {"肝气郁结": 1, "肺气虚": 1}), ("appetite_status", "食欲偏差", {"脾气虚": 1}),
    ("appetite_status", "偏少", {"脾气虚": 2}), ("bloating_after_meal", "偶尔", {"寒湿困脾": 1}),
    ("bloating_after_meal", "经常", {"寒湿困脾": 2}), ("bloating_after_meal", "明显", {"寒湿困脾": 2, "脾气虚": 1}),
    ("cold_food_tolerance", "经常", {"脾阳虚": 1}), ("cold_food_tolerance", "明显", {"脾阳虚": 2, "寒湿困脾": 1}),
    ("menstrual_flow", "偏少", {"肝血虚": 1}), ("menstrual_flow", "偏多", {"脾气虚": 1}),
    ("menstrual_color", "偏淡", {"肝血虚": 1, "心血虚": 1}), ("menstrual_color", "偏暗", {"肝气郁结": 1}),
    ("menstrual_color", "发黑", {"肝气郁结": 1, "肾阳虚": 1}), ("blood_clot", "少量", {"肝气郁结": 1}),
    ("blood_clot", "较多", {"肝气郁结": 2}), ("premenstrual_symptoms", "小腹胀痛", {"肝气郁结": 1}),
    ("premenstrual_symptoms", "情绪波动", {"肝气郁结": 1}), ("premenstrual_symptoms", "睡眠变差", {"心血虚": 1})]


def analyse_answers(b):
    score = {}
    for field, answer, pts in Q_RULES:
        given = b.get(field)
        if given == answer or (isinstance(given, list) and answer in given):
            for syn, p in pts.items():
                score[syn] = score.get(syn, 0) + p
    if score.get("寒湿困脾") and b.get("dry_heat_feeling") == "是":   # 腹胀 with heat rather than cold
        score["湿热蕴脾"] = score.pop("寒湿困脾")
    ranked = [s for s, p in sorted(score.items(), key=lambda kv: -kv[1]) if p >= 2]
    diag, scores = {}, {}
    for organ in ORGANS:
        own = [s for s in ranked if organ_of(s) == organ]
        diag[organ] = own[0] if own else organ + "正常"
        scores[organ] = round(min(0.95, 0.55 + 0.1 * score[own[0]]), 2) if own else 0.9
    main = ranked[0] if ranked else "平和"
    return {"mainIssues1": main, "mainIssues2": ranked[1] if len(ranked) > 1 else "",
            "constitutionTendency": nature_of(main)[1] if ranked else "平和质",
            "organDiagnosis": diag, "organScores": scores, "scores": score}


def latest_analysis(u):
    items = col(u, "analyses", [])
    return items[-1] if items else None


def add_analysis(u, source, fields):
    a = {"analysisId": next_id("a"), "appSource": source, "createdAt": iso_now(), "date": today()}
    a.update({k: fields.get(k) for k in ("mainIssues1", "mainIssues2", "constitutionTendency", "organDiagnosis",
                                         "organScores") if fields.get(k) is not None})
    prev = latest_analysis(u)
    if prev and prev.get("meridianPicks"):
        a["meridianPicks"] = prev["meridianPicks"]
    main = a.get("mainIssues1") or ""
    a["explanation"] = "%s：%s" % (main, ADVICE[nature_of(main)[0]][2]) if main and "平和" not in main else "整体平和"
    col(u, "analyses", []).append(a)
    return a


@api("POST", "/api/tcm/ring-analysis")
def ring_analysis(u, b, q):
    u["lastScanAt"] = now_ms()
    return add_analysis(u, b.get("source") or "ring_ai", b)


@api("GET", "/api/tcm/analysis/latest")
def analysis_latest(u, b, q):
    return latest_analysis(u)


@api("POST", "/api/tcm/meridian-picks")
def meridian_picks(u, b, q):
    a = latest_analysis(u)
    if not a:
        raise Fail(404, "暂无分析结果")
    a["meridianPicks"] = b.get("meridianPicks") or {}
    return {"meridianPicks": a["meridianPicks"]}


@api("POST", "/api/tcm/questionnaire")
def questionnaire(u, b, q):
    rec = dict(b, id=next_id("q"), createdAt=iso_now(), submitted=bool(b.get("submit")),
               analysis=analyse_answers(b))
    col(u, "questionnaires", []).append(rec)
    return rec, ("已提交" if rec["submitted"] else "已保存")


@api("GET", "/api/tcm/questionnaire/latest")
def questionnaire_latest(u, b, q):
    items = col(u, "questionnaires", [])
    return items[-1] if items else None


DAY_MS = 24 * 3600 * 1000


@api("POST", "/api/tcm/correction-request")
def correction_request(u, b, q):
    last = u.get("lastCorrectionAt") or 0
    if now_ms() - last < DAY_MS and last > (u.get("cooldownResetAt") or 0):
        raise Fail(429, "距离上次提交不足24小时，请%d小时后再试" % ((DAY_MS - (now_ms() - last)) // 3600000 + 1))
    qs = col(u, "questionnaires", [])
    S["corrSeq"] = S.get("corrSeq", 0) + 1
    req = {"requestId": S["corrSeq"], "patientId": u["userId"], "patientName": u["nickname"],
           "patientPhone": u["phone"] or "", "tcmSummary": b.get("tcmSummary") or "", "notes": b.get("notes") or "",
           "createdAt": iso_now(), "status": "pending",
           "suggestedDiagnosis": qs[-1]["analysis"] if qs else None}
    S["corrections"].append(req)
    u["lastCorrectionAt"] = now_ms()
    return {"requestId": req["requestId"], "status": "pending"}, "已提交"


@api("GET", "/api/tcm/cooldown-status")
def cooldown_status(u, b, q):
    reset, scan, corr = u.get("cooldownResetAt") or 0, u.get("lastScanAt") or 0, u.get("lastCorrectionAt") or 0
    return {"cooldownResetAt": reset, "lastScanAt": scan, "lastCorrectionSubmitAt": corr,
            "canSubmitCorrection": corr <= reset or now_ms() - corr >= DAY_MS}


@api("GET", "/api/tcm/syndrome-meridian-advice")
def syndrome_meridian_advice(u, b, q):
    return {"items": [meridian_advice(s) for s in (q.get("syndrome") or "").split(",") if s.strip()]}


@api("GET", "/api/tcm/syndrome-health-advice")
def syndrome_health_advice(u, b, q):
    return {"items": [health_advice(s) for s in (q.get("syndrome") or "").split(",") if s.strip()]}


@api("POST", "/api/health/sleep-summary")
def sleep_summary(u, b, q):
    hours = float(num(b.get("sleepHours"), 0))
    onset, wake = b.get("sleepOnsetLocalHour"), b.get("wakeUpLocalHour")
    covered = []
    for i, (name, start, meridian, tip) in enumerate(SHICHEN):
        overlap = 0
        if onset is not None and wake is not None:
            a, z = float(onset), float(wake)
            z = z + 24 if z <= a else z
            for base in (start, start + 24):      # the shichen on the night's two calendar days
                overlap += max(0.0, min(z, base + 2) - max(a, base)) * 60
        covered.append({"id": "sc%d" % i, "code": name[0], "name": name, "label": "%s %02d:00-%02d:00" % (name, start, (start + 2) % 24),
                        "meridian": meridian, "covered": overlap >= 60, "overlapMin": int(overlap), "desc": tip})
    deep = num(b.get("deepSec"), 0) / max(1, num(b.get("totalSec"), 0) or 1)
    label = "睡眠充足" if 7 <= hours <= 9 else "睡眠不足" if hours < 7 else "睡眠偏多"
    miss = [c["meridian"] for c in covered[:3] if not c["covered"]]
    out = {"summaryLabel": label, "summaryDesc": "昨夜睡眠 %.1f 小时，深睡占比 %d%%" % (hours, round(deep * 100)),
           "tcmExplain": ("子丑寅时未能安睡，%s得不到充分濡养" % "、".join(miss)) if miss else "子丑寅三时安睡，肝胆肺得养",
           "soothing": "睡前泡脚、按揉神门" if hours < 7 or miss else "保持当前作息",
           "bodyImpact": "易致白天乏力、情绪波动" if hours < 7 else "精力恢复良好",
           "coveredMeridians": [c["meridian"] for c in covered if c["covered"]],
           "todayAdvice": "今晚争取 23 点前入睡" if miss else "继续保持", "todayRecTitle": "今日推荐",
           "todayRecText": "午时小憩 20 分钟" if hours < 7 else "适量运动", "coveredShichen": covered}
    col(u, "sleep", {})[today()] = {"sleepHours": round(hours, 2), "deepSec": b.get("deepSec"), "remSec": b.get("remSec")}
    return out


BODY_METRICS = [  # key, row field, label, unit, divisor, normal range
    ("hr", "heartRate", "心率", " bpm", 1, 55, 100), ("hrv", "hrv", "HRV", " ms", 1, 20, 200),
    ("temp", "temperature", "体温", "°C", 100, 36.0, 37.3), ("stress", "stressIndex", "压力", "", 1, 0, 60),
    ("spo2", "bloodOxygen", "血氧", "%", 1, 95, 100)]


@api("GET", "/api/health/body-summary")
def body_summary(u, b, q):
    name, start, meridian, tip = SHICHEN[(datetime.now().hour + 1) // 2 % 12]
    metrics, parts, off = {}, [], []
    for key, field, label, unit, div, lo, hi in BODY_METRICS:
        vals = [num(r[field]) / div for r in col(u, "daily", []) if r.get(field)]
        if not vals:
            continue
        v, base = vals[-1], round(sum(vals) / len(vals), 1)
        code = "low" if v < lo else "high" if v > hi else "normal"
        state = {"low": "偏低", "high": "偏高", "normal": "正常"}[code]
        metrics[key] = {"code": code, "state": state, "value": v, "baseline": base,
                        "desc": "%s%s当令，%s%s，近期均值 %g%s" % (name, meridian, label, state, base, unit)}
        parts.append("%s %g%s" % (label, v, unit))
        if code != "normal":
            off.append(label + state)
    if not metrics:
        return None
    return {"statusTag": "需留意" if off else "平和", "statusCode": "attention" if off else "balanced",
            "summaryText": "%s%s当令，%s。%s。" % (name, meridian, "、".join(parts), "、".join(off) + "，宜放缓节奏" if off else tip),
            "shichen": {"name": name, "timeRange": "%02d:00-%02d:00" % (start, (start + 2) % 24), "meridian": meridian,
                        "shortText": tip}, "metrics": metrics, "generatedAt": iso_now()}


# ---------------------------------------------------------------- wellness, dashboard, notifications

def tasks_by_date(u, q):
    return {d: ids for d, ids in sorted(col(u, "tasks", {}).items()) if ids and in_range(d, q)}


@api("POST", "/api/wellness/tasks")
def wellness_task(u, b, q):
    d, tid = b.get("logDate") or today(), b.get("taskId") or ""
    if not tid:
        raise Fail(400, "taskId 不能为空")
    ids = col(u, "tasks", {}).setdefault(d, [])
    pts = int(task_meta(tid)["moonPoints"])
    if b.get("completed", True) and tid not in ids:
        ids.append(tid)
        u["moonPoints"] += pts
    elif not b.get("completed", True) and tid in ids:
        ids.remove(tid)
        u["moonPoints"] = max(0, u["moonPoints"] - pts)
    return {"logDate": d, "taskId": tid, "completed": tid in ids, "completedIds": ids, "moonPoints": u["moonPoints"]}


@api("GET", "/api/wellness/tasks")
def wellness_tasks(u, b, q):
    by = tasks_by_date(u, q)
    done = [dict(task_meta(t), logDate=d) for d, ids in by.items() for t in ids]
    return {"byDate": by, "completed": done, "total": len(done), "moonPoints": u["moonPoints"]}


@api("GET", "/api/wellness/syndrome-tasks")
def wellness_syndrome_tasks(u, b, q):
    s = (q.get("syndrome") or "").strip()
    if not s:
        raise Fail(400, "syndrome 不能为空")
    return {"syndrome": s, "tasks": syndrome_tasks(s)}


def streak(u):
    days, d = 0, date.today()
    if not col(u, "tasks", {}).get(d.isoformat()):
        d -= timedelta(days=1)       # today not yet checked in: the streak up to yesterday still counts
    while col(u, "tasks", {}).get(d.isoformat()):
        days, d = days + 1, d - timedelta(days=1)
    return days


@api("GET", "/api/dashboard/today")
def dashboard_today(u, b, q):
    ids = col(u, "tasks", {}).get(today(), [])
    return {"date": today(), "moonPoints": u["moonPoints"], "streakDays": streak(u), "completedTaskIds": ids,
            "completedCount": len(ids), "memberLevel": member_level(u["moonPoints"]), "cyclePhase": cycle_phase(u)}


def notify(u, kind, title, content, **extra):
    n = dict(extra, id=next_id("n"), type=kind, title=title, content=content, createdAt=iso_now(), read=False)
    col(u, "notifications", []).insert(0, n)


@api("GET", "/api/notifications")
def notifications(u, b, q):
    items = col(u, "notifications", [])
    out = page(items, q, 50)
    out["unread"] = sum(1 for n in items if not n["read"])
    return out


# ---------------------------------------------------------------- diary, period, cycle corrections

MOOD_EMOJI = {"happy": "😊", "low": "😔", "irritated": "💢", "tired": "🥱"}


@api("POST", "/api/diary/entries")
def diary_post(u, b, q):
    entries = col(u, "diary", [])
    e = next((x for x in entries if b.get("id") and x["id"] == str(b["id"])), None)
    if e is None:
        e = {"id": next_id("d"), "createdAt": b.get("createdAt") or iso_now()}
        entries.insert(0, e)
    for k in ("entryDate", "entryType", "mood", "moodId", "moodEmoji", "content"):
        if k in b:
            e[k] = b[k]
    e.setdefault("entryDate", today())
    e.setdefault("entryType", "journal")
    if not e.get("moodEmoji") and e.get("moodId"):
        e["moodEmoji"] = MOOD_EMOJI.get(e["moodId"], "")
    e["updatedAt"] = iso_now()
    return e, "已保存"


@api("GET", "/api/diary/entries")
def diary_list(u, b, q):
    items = [e for e in col(u, "diary", []) if (not q.get("entryType") or e["entryType"] == q["entryType"])
             and in_range(e["entryDate"], q)]
    return page(sorted(items, key=lambda e: (e["entryDate"], e["createdAt"]), reverse=True), q, 20)


def diary_find(u, eid):
    e = next((x for x in col(u, "diary", []) if x["id"] == eid), None)
    if not e:
        raise Fail(404, "日记不存在")
    return e


@api("PUT", "/api/diary/entries/([^/]+)")
def diary_put(u, b, q, eid):
    diary_find(u, eid)
    return diary_post(u, dict(b, id=eid), q)


@api("DELETE", "/api/diary/entries/([^/]+)")
def diary_delete(u, b, q, eid):
    u["diary"].remove(diary_find(u, eid))
    return {"deleted": eid}, "已删除"


@api("POST", "/api/period/daily-logs")
def period_log(u, b, q):
    d = b.get("logDate") or today()
    row = dict(col(u, "periodLogs", {}).get(d) or {}, **b)
    row.update(logDate=d, updatedAt=iso_now())
    u["periodLogs"][d] = row
    prev = u["periodLogs"].get((date.fromisoformat(d) - timedelta(days=1)).isoformat()) or {}
    last = u["profile"].get("lastPeriodDate")
    # the first bleeding day after a period-free day starts a new period
    if row.get("hadPeriod") and not prev.get("hadPeriod") and (not last or d > last):
        u["profile"]["lastPeriodDate"] = d
    return row, "已保存"


@api("GET", "/api/period/daily-logs")
def period_logs(u, b, q):
    rows = [r for d, r in sorted(col(u, "periodLogs", {}).items()) if in_range(d, q)]
    return page(rows, q, 100)


@api("POST", "/api/cycle/corrections")
def cycle_correction(u, b, q):
    c = {"id": next_id("cc"), "correctionDate": b.get("correctionDate") or today(),
         "correctionType": b.get("correctionType") or "", "createdAt": iso_now()}
    col(u, "cycleCorrections", []).append(c)
    last = u["profile"].get("lastPeriodDate")
    if c["correctionType"] == "period_start":
        u["profile"]["lastPeriodDate"] = c["correctionDate"]
    elif c["correctionType"] == "period_end" and last and c["correctionDate"] >= last:
        u["profile"]["avgPeriodLen"] = (date.fromisoformat(c["correctionDate"]) - date.fromisoformat(last)).days + 1
    return c


@api("GET", "/api/cycle/corrections")
def cycle_corrections(u, b, q):
    return page(list(reversed(col(u, "cycleCorrections", []))), q, 50)


# ---------------------------------------------------------------- AI advisor chat

def session_of(u, sid):
    s = next((x for x in col(u, "chatSessions", []) if x["id"] == sid), None)
    if not s:
        raise Fail(404, "会话不存在")
    return s


@api("POST", "/api/chat/sessions")
def chat_create(u, b, q):
    s = {"id": next_id("s"), "title": b.get("title") or "新咨询", "createdAt": iso_now(), "updatedAt": iso_now(),
         "messages": []}
    col(u, "chatSessions", []).insert(0, s)
    return {k: v for k, v in s.items() if k != "messages"}


@api("GET", "/api/chat/sessions")
def chat_list(u, b, q):
    items = [dict({k: v for k, v in s.items() if k != "messages"}, messageCount=len(s["messages"]),
                  lastMessage=(s["messages"][-1]["content"] if s["messages"] else ""))
             for s in sorted(col(u, "chatSessions", []), key=lambda s: s["updatedAt"], reverse=True)]
    return page(items, q, 20)


@api("POST", "/api/chat/sessions/([^/]+)/messages")
def chat_post(u, b, q, sid):
    s = session_of(u, sid)
    if not (b.get("content") or "").strip():
        raise Fail(400, "消息不能为空")
    m = {"id": len(s["messages"]) + 1, "role": b.get("role") or "user", "content": b["content"], "createdAt": iso_now()}
    s["messages"].append(m)
    s["updatedAt"] = m["createdAt"]
    # the advisor's answer to a user message: a plain reply built from the message (the app posts its own copy)
    return dict(m, reply=advisor_reply(m["content"], u)) if m["role"] == "user" else m


@api("GET", "/api/chat/sessions/([^/]+)/messages")
def chat_messages(u, b, q, sid):
    return page(session_of(u, sid)["messages"], q, 200)


@api("DELETE", "/api/chat/sessions/([^/]+)")
def chat_delete(u, b, q, sid):
    u["chatSessions"].remove(session_of(u, sid))
    return {"deleted": sid}, "已删除"


# ---------------------------------------------------------------- doctors, consultations, appointments, contracts

def doctors():
    return [u for u in S["users"].values() if u["isDoctor"]]


def doctor_card(d):
    n = int(d["userId"][1:])
    return {"userId": d["userId"], "name": d["nickname"], "nickname": d["nickname"], "avatar": d["avatar"],
            "title": "中医健康顾问", "serialNumber": "BV%06d" % n,
            "patientCount": len(patients_of(d))}


def need_doctor(u):
    if not u["isDoctor"]:
        raise Fail(403, "仅顾问可用")


def patients_of(d):
    ids = {c["patientId"] for c in S["consultations"] if c["doctorId"] == d["userId"]}
    ids |= {c["userId"] for c in S["contracts"] if c["doctorId"] == d["userId"] and c["status"] == "accepted"}
    return [S["users"][i] for i in sorted(ids) if i in S["users"]]


@api("GET", "/api/doctor/list")
def doctor_list(u, b, q):
    return {"list": [doctor_card(d) for d in doctors()], "total": len(doctors())}


@api("GET", "/api/doctor/my-profile")
def doctor_profile(u, b, q):
    need_doctor(u)
    return doctor_card(u)


def consultation_of(u, cid):
    c = next((x for x in S["consultations"] if x["id"] == cid), None)
    if not c or u["userId"] not in (c["patientId"], c["doctorId"]):
        raise Fail(404, "会话不存在")
    return c


def consult_view(c, viewer):
    msgs = c["messages"]

    def unread(me, other):
        return sum(1 for m in msgs if m["senderId"] == other and m["id"] > c["seen"].get(me, 0))
    return {k: v for k, v in c.items() if k not in ("messages", "seen")} | {
        "consultationId": c["id"], "patientNickname": c["patientName"], "messageCount": len(msgs),
        "lastMessage": msgs[-1]["content"] if msgs else "", "summary": msgs[-1]["content"] if msgs else c["title"],
        "lastMessageAt": msgs[-1]["createdAt"] if msgs else c["createdAt"],
        "doctorUnread": unread(c["doctorId"], c["patientId"]), "patientUnread": unread(c["patientId"], c["doctorId"]),
        "unread": unread(viewer["userId"], c["doctorId"] if viewer["userId"] == c["patientId"] else c["patientId"])}


@api("POST", "/api/doctor/consultations")
def consultation_create(u, b, q):
    d = S["users"].get(b.get("doctorId") or "")
    if not d or not d["isDoctor"]:
        raise Fail(404, "顾问不存在")
    c = next((x for x in S["consultations"] if x["patientId"] == u["userId"] and x["doctorId"] == d["userId"]
              and x["status"] == "open"), None)
    if not c:
        c = {"id": next_id("cs"), "patientId": u["userId"], "patientName": u["nickname"], "doctorId": d["userId"],
             "doctorName": d["nickname"], "title": b.get("title") or "咨询", "status": "open", "createdAt": iso_now(),
             "updatedAt": iso_now(), "messages": [], "seen": {}, "fee": 30}
        S["consultations"].append(c)
        notify(d, "consultation", "新的咨询", "%s 发起了咨询：%s" % (u["nickname"], c["title"]), consultationId=c["id"])
    return consult_view(c, u)


@api("GET", "/api/doctor/consultations")
def consultation_list(u, b, q):
    mine = [consult_view(c, u) for c in S["consultations"] if u["userId"] in (c["patientId"], c["doctorId"])]
    return page(sorted(mine, key=lambda c: c["updatedAt"], reverse=True), q, 20)


@api("GET", "/api/doctor/inbox")
def doctor_inbox(u, b, q):
    need_doctor(u)
    return consultation_list(u, b, q)


@api("GET", "/api/doctor/consultations/([^/]+)/messages")
def consultation_messages(u, b, q, cid):
    c = consultation_of(u, cid)
    if c["messages"]:
        c["seen"][u["userId"]] = c["messages"][-1]["id"]
    return dict(page(c["messages"], q, 500), consultationId=cid, patientId=c["patientId"], doctorId=c["doctorId"])


@api("POST", "/api/doctor/consultations/([^/]+)/messages")
def consultation_send(u, b, q, cid):
    c = consultation_of(u, cid)
    if not (b.get("content") or "").strip():
        raise Fail(400, "消息不能为空")
    m = {"id": len(c["messages"]) + 1, "senderId": u["userId"], "content": b["content"],
         "messageType": b.get("messageType") or "text", "createdAt": iso_now()}
    c["messages"].append(m)
    c["updatedAt"] = m["createdAt"]
    c["seen"][u["userId"]] = m["id"]
    other = S["users"][c["doctorId"] if u["userId"] == c["patientId"] else c["patientId"]]
    notify(other, "message", "新消息", "%s：%s" % (u["nickname"], m["content"][:30]), consultationId=cid)
    return m


def requests_table(kind):
    return S["appointments"] if kind == "appointments" else S["contracts"]


def request_create(u, b, kind):
    d = S["users"].get(b.get("doctorId") or "")
    if not d or not d["isDoctor"]:
        raise Fail(404, "顾问不存在")
    S["reqSeq"] = S.get("reqSeq", 0) + 1
    # the app reads appointmentId as a number and contractId as a string
    r = {"id": S["reqSeq"], kind[:-1] + "Id": S["reqSeq"] if kind == "appointments" else str(S["reqSeq"]), "userId": u["userId"], "userNickname": u["nickname"],
         "doctorId": d["userId"], "doctorName": d["nickname"], "status": "pending", "createdAt": iso_now(),
         "appointmentDate": b.get("appointmentDate") or "", "appointmentTime": b.get("appointmentTime") or "",
         "message": b.get("message") or ""}
    requests_table(kind).append(r)
    notify(d, kind[:-1], "新的%s申请" % ("预约" if kind == "appointments" else "签约"), u["nickname"], requestId=r["id"])
    return r


def request_list(u, kind):
    rows = requests_table(kind)
    if u["isDoctor"]:   # a doctor sees the pending requests sent to them
        return {"list": [r for r in rows if r["doctorId"] == u["userId"] and r["status"] == "pending"]}
    return {"list": [r for r in rows if r["userId"] == u["userId"]]}


def request_act(u, kind, rid, action):
    need_doctor(u)
    r = next((x for x in requests_table(kind) if x["id"] == int(rid) and x["doctorId"] == u["userId"]), None)
    if not r:
        raise Fail(404, "申请不存在")
    r["status"] = "accepted" if action == "accept" else "rejected"
    r["handledAt"] = iso_now()
    what = "预约" if kind == "appointments" else "签约"
    notify(S["users"][r["userId"]], kind[:-1], "%s申请%s" % (what, "已通过" if action == "accept" else "未通过"),
           u["nickname"], requestId=r["id"])
    return r


api("POST", "/api/doctor/appointments")(lambda u, b, q: request_create(u, b, "appointments"))
api("GET", "/api/doctor/appointments")(lambda u, b, q: request_list(u, "appointments"))
api("POST", "/api/doctor/contracts/requests")(lambda u, b, q: request_create(u, b, "contracts"))
api("GET", "/api/doctor/contracts/requests")(lambda u, b, q: request_list(u, "contracts"))
for _m in ("POST", "PUT"):
    api(_m, r"/api/doctor/appointments/(\d+)/(accept|reject)")(
        lambda u, b, q, rid, act: request_act(u, "appointments", rid, act))
    api(_m, r"/api/doctor/contracts/requests/(\d+)/(accept|reject)")(
        lambda u, b, q, rid, act: request_act(u, "contracts", rid, act))


@api("GET", "/api/doctor/correction-requests")
def doctor_corrections(u, b, q):
    need_doctor(u)
    mine = {p["userId"] for p in patients_of(u)}
    others = {p["userId"] for d in doctors() if d is not u for p in patients_of(d)}
    # a patient's requests go to that patient's doctors; a patient with no doctor yet is seen by every doctor
    rows = [dict(r, currentDiagnosis=latest_analysis(S["users"][r["patientId"]]) or r["suggestedDiagnosis"])
            for r in S["corrections"] if r["status"] == "pending"
            and (r["patientId"] in mine or r["patientId"] not in others)]
    return {"list": rows, "total": len(rows)}


@api("POST", r"/api/doctor/correction-requests/(\d+)/reference")
def doctor_reference(u, b, q, rid):
    need_doctor(u)
    r = next((x for x in S["corrections"] if x["requestId"] == int(rid)), None)
    if not r or r["status"] != "pending":
        raise Fail(404, "申请不存在或已处理")
    if not (b.get("mainIssues1") or "").strip():
        raise Fail(400, "请填写主症")
    p = S["users"][r["patientId"]]
    base = r["suggestedDiagnosis"] or {}
    a = add_analysis(p, "doctor", dict(base, **{k: b.get(k) for k in ("mainIssues1", "mainIssues2", "constitutionTendency")}))
    r.update(status="done", doctorId=u["userId"], reference=b, handledAt=iso_now())
    p["cooldownResetAt"] = now_ms()
    notify(p, "tcm_updated", "辨证结果已更新", "顾问 %s 更新了您的辨证：%s" % (u["nickname"], a["mainIssues1"]))
    return {"requestId": r["requestId"], "analysis": a}, "已提交"


@api("GET", "/api/doctor/income")
def doctor_income(u, b, q):
    need_doctor(u)
    month = q.get("month") or today()[:7]
    recs = [{"id": c["id"], "date": c["createdAt"][:10], "type": "CONSULTATION", "amount": c["fee"],
             "description": "咨询：%s" % c["patientName"]} for c in S["consultations"] if c["doctorId"] == u["userId"]]
    recs += [{"id": "r%d" % r["requestId"], "date": r["handledAt"][:10], "type": "QA_REWARD", "amount": 20,
              "description": "调整参考：%s" % r["patientName"]} for r in S["corrections"] if r.get("doctorId") == u["userId"]]
    recs += [{"id": "k%d" % r["id"], "date": r["handledAt"][:10], "type": "RING_SALE", "amount": 199,
              "description": "签约用户指环：%s" % r["userNickname"]} for r in S["contracts"]
             if r["doctorId"] == u["userId"] and r["status"] == "accepted"]
    recs = sorted((r for r in recs if r["date"].startswith(month)), key=lambda r: r["date"], reverse=True)
    by = {t: sum(r["amount"] for r in recs if r["type"] == t) for t in ("RING_SALE", "QA_REWARD", "CONSULTATION")}
    return {"month": month, "records": recs, "byType": by, "totalIncome": sum(by.values())}


def patient_summary(p):
    a, daily = latest_analysis(p), col(p, "daily", [])
    last = daily[-1] if daily else {}
    birth = p["profile"].get("birthYear")
    sleep = col(p, "sleep", {})
    alerts = [t for t, bad in (("心率偏高", (last.get("heartRate") or 0) > 100),
                               ("体温偏高", (last.get("temperature") or 0) > 3750)) if bad]
    return {"id": p["userId"], "name": p["nickname"], "age": date.today().year - int(birth) if birth else 0,
            "constitutionType": (a or {}).get("constitutionTendency") or "", "cyclePhase": cycle_phase(p) or "",
            "cycleDayLabel": "", "lastCheckin": max(col(p, "tasks", {}) or [""]),
            "sleepDuration": "%.1fh" % sleep[max(sleep)]["sleepHours"] if sleep else "--",
            "hrv": str(last["hrv"]) if last.get("hrv") else "--",
            "bodyTemp": "%.1f°C" % (last["temperature"] / 100) if last.get("temperature") else "--",
            "isAlert": bool(alerts), "alertMessage": "、".join(alerts)}


@api("GET", "/api/doctor/patients")
def doctor_patients(u, b, q):
    need_doctor(u)
    return page([patient_summary(p) for p in patients_of(u)], q, 50)


@api("GET", "/api/doctor/patients/([^/]+)")
def doctor_patient(u, b, q, pid):
    need_doctor(u)
    p = next((x for x in patients_of(u) if x["userId"] == pid), None)
    if not p:
        raise Fail(404, "患者不存在")
    a = latest_analysis(p) or {}
    logs = [r for _, r in sorted(col(p, "periodLogs", {}).items())][-5:]
    recs = [{"date": e["entryDate"], "type": "日记", "summary": e.get("content", "")[:40]} for e in col(p, "diary", [])[:5]]
    recs += [{"date": x["date"], "type": "辨证", "summary": x.get("mainIssues1", "")} for x in col(p, "analyses", [])[-5:]]
    return {"summary": patient_summary(p), "tcmPattern": a.get("mainIssues1", ""),
            "symptoms": sorted({s for r in logs for s in r.get("symptoms") or []}),
            "alerts": [t for t in patient_summary(p)["alertMessage"].split("、") if t],
            "checkinRecords": sorted(recs, key=lambda r: r["date"], reverse=True),
            "consultationCount": sum(1 for c in S["consultations"] if c["patientId"] == pid and c["doctorId"] == u["userId"]),
            "aiAssessmentAuthorized": bool(col(p, "daily", []))}


# ---------------------------------------------------------------- stats (computed from stored rows)

def buckets(q):
    gran = q.get("granularity") or "week"
    n = max(1, int(num(q.get("length"), 7)))
    t = date.today()
    if gran == "day":
        return gran, [(t - timedelta(days=i), t - timedelta(days=i)) for i in range(n - 1, -1, -1)]
    monday = t - timedelta(days=t.weekday())
    return gran, [(monday - timedelta(weeks=i), monday - timedelta(weeks=i) + timedelta(days=6)) for i in range(n - 1, -1, -1)]


def labels(bks):
    return ["%d/%d" % (s.month, s.day) for s, _ in bks]


def day_of(ts):
    return datetime.fromtimestamp(ts / 1000).date()


METRICS = [  # id, label, unit, value from one day's rows
    ("heartRate", "心率", "bpm", lambda rows: mean(rows, "heartRate")),
    ("hrv", "心率变异性", "ms", lambda rows: mean(rows, "hrv")),
    ("stress", "压力", "", lambda rows: mean(rows, "stressIndex")),
    ("bloodOxygen", "血氧", "%", lambda rows: mean(rows, "bloodOxygen")),
    ("temperature", "体温", "°C", lambda rows: (lambda v: round(v / 100, 1) if v else None)(mean(rows, "temperature"))),
    ("steps", "步数", "步", lambda rows: sum(int(num(r.get("steps"))) for r in rows) or None)]


def health_metrics(u, q):
    gran, bks = buckets(q)
    by_day = {}
    for r in col(u, "daily", []):
        by_day.setdefault(day_of(r["timestamp"]), []).append(r)
    sleep = {date.fromisoformat(d): v["sleepHours"] for d, v in col(u, "sleep", {}).items()}
    out = []
    for mid, label, unit, f in METRICS + [("sleep", "睡眠", "小时", None)]:
        trend = []
        for s, e in bks:
            days = [s + timedelta(days=i) for i in range((e - s).days + 1)]
            vals = [sleep.get(d) if f is None else (f(by_day[d]) if d in by_day else None) for d in days]
            vals = [v for v in vals if v is not None]
            trend.append(round(sum(vals) / len(vals), 1) if vals else None)
        cur = next((v for v in reversed(trend) if v is not None), None)
        prev = trend[-2] if len(trend) > 1 else None
        m = {"id": mid, "label": label, "unit": unit, "trend": trend,
             "value": "--" if cur is None else str(int(cur)) if cur == int(cur) or mid == "steps" else str(cur)}
        if trend[-1] is not None and prev is not None:
            ch = trend[-1] - prev
            m.update(change=round(ch), changeUnit=unit, changeDirection="up" if ch > 0 else "down" if ch < 0 else "neutral")
        out.append(m)
    return {"granularity": gran, "bucketLabels": labels(bks), "metrics": out}


def organ_trend(u, q):
    gran, bks = buckets(q)
    start, end = bks[0][0].isoformat(), bks[-1][1].isoformat()
    rows = [a for a in col(u, "analyses", []) if start <= a["date"] <= end and a.get("organDiagnosis")]
    latest_by_day = {a["date"]: a for a in rows}
    entries = [{"date": d, "organs": [{"name": o, "syndromes": [a["organDiagnosis"][o]],
                                       "confidence": (a.get("organScores") or {}).get(o)}
                                      for o in ORGANS if a["organDiagnosis"].get(o)]}
               for d, a in sorted(latest_by_day.items())]
    organs = []
    for o in ORGANS:
        mine = [a for a in rows if a["organDiagnosis"].get(o)]
        hist = []
        for s, e in bks:
            sc = [num((a.get("organScores") or {}).get(o), None) for a in mine if s.isoformat() <= a["date"] <= e.isoformat()]
            sc = [x for x in sc if x]
            hist.append(round(sum(sc) / len(sc), 3) if sc else None)
        scored = [x for x in hist if x]
        latest = mine[-1]["organDiagnosis"][o] if mine else None
        avg = round(sum(scored) / len(scored), 3) if scored else None
        organs.append({"name": o, "syndromes": [latest] if latest else [], "latestSyndromes": [latest] if latest else [],
                       "diagnosis": latest or "", "avgScore": avg, "scoreHistory": hist,
                       **({"shortStatus": SHORT_STATUS[o][min(range(3), key=lambda i: abs(avg * 100 - (87.5, 60, 22.5)[i]))]}
                          if avg else {})})
    return {"granularity": gran, "bucketLabels": labels(bks), "analysisCount": len(rows), "organs": organs,
            "entries": entries}


def wellness_summary(u, q):
    gran, bks = buckets(q)
    tasks = col(u, "tasks", {})
    out, counts = [], {}
    for s, e in bks:
        ent = [dict(task_meta(t), date=d) for d, ids in sorted(tasks.items()) if s.isoformat() <= d <= e.isoformat()
               for t in ids if t != "daily_checkin"]
        tag = {name: sum(1 for x in ent if x["tag"] == name) for name, _ in TAGS}
        out.append({"label": "%d/%d" % (s.month, s.day), "startDate": s.isoformat(), "endDate": e.isoformat(),
                    "lightCount": tag["轻养"], "dailyCount": tag["日养"], "deepCount": tag["深养"], "total": len(ent),
                    "entries": [{"taskId": x["taskId"], "title": x["title"], "tag": x["tag"], "date": x["date"]} for x in ent]})
        for x in ent:
            counts.setdefault(x["taskId"], [x, 0])[1] += 1
    cur, prev = out[-1], (out[-2] if len(out) > 1 else {"total": 0})
    top = sorted(counts.values(), key=lambda xc: -xc[1])[:3]
    return {"granularity": gran, "bucketLabels": labels(bks), "buckets": out, "total": cur["total"],
            "prevTotal": prev["total"], "lightCount": cur["lightCount"], "dailyCount": cur["dailyCount"],
            "deepCount": cur["deepCount"],
            "top3": [{"taskId": x["taskId"], "title": x["title"], "tag": x["tag"], "count": c} for x, c in top]}


api("GET", "/api/stats/health-metrics")(lambda u, b, q: health_metrics(u, q))
api("GET", "/api/stats/tcm-organ-trend")(lambda u, b, q: organ_trend(u, q))
api("GET", "/api/stats/wellness-summary")(lambda u, b, q: wellness_summary(u, q))


# ---------------------------------------------------------------- peers

def masked(phone):
    return phone[:3] + "****" + phone[-4:] if phone and len(phone) >= 7 else "****"


def follows(u):
    return col(u, "following", [])


@api("POST", "/api/peer/request")
def peer_request(u, b, q):
    phone = str(b.get("phone") or "").strip()
    check_phone(phone)
    t = user_by_phone(phone)
    if not t:
        raise Fail(404, "该手机号尚未注册")
    if t is u:
        raise Fail(400, "不能关注自己")
    if any(f["userId"] == t["userId"] for f in follows(u)):
        raise Fail(409, "已关注该用户")
    if any(r for r in S["peerRequests"] if r["fromUserId"] == u["userId"] and r["toUserId"] == t["userId"]
           and r["status"] == "pending"):
        raise Fail(409, "已发送请求，等待对方同意")
    S["peerSeq"] = S.get("peerSeq", 0) + 1
    r = {"id": S["peerSeq"], "fromUserId": u["userId"], "fromMaskedPhone": masked(u["phone"]), "toUserId": t["userId"],
         "status": "pending", "createdAt": iso_now()}
    S["peerRequests"].append(r)
    notify(t, "peer_request", "新的关注请求", "%s 请求关注您" % masked(u["phone"]), requestId=r["id"])
    return {"id": r["id"], "status": "pending"}, "请求已发送"


@api("GET", "/api/peer/requests/incoming")
def peer_incoming(u, b, q):
    return {"list": [r for r in S["peerRequests"] if r["toUserId"] == u["userId"] and r["status"] == "pending"]}


def add_follow(a, b_):
    if not any(f["userId"] == b_["userId"] for f in follows(a)):
        S["peerSeq"] = S.get("peerSeq", 0) + 1
        follows(a).append({"id": S["peerSeq"], "userId": b_["userId"], "maskedPhone": masked(b_["phone"]),
                           "nickname": b_["nickname"], "createdAt": iso_now()})


for _m in ("PUT", "POST"):
    @api(_m, r"/api/peer/requests/(\d+)/(accept|reject)")
    def peer_respond(u, b, q, rid, act):
        r = next((x for x in S["peerRequests"] if x["id"] == int(rid) and x["toUserId"] == u["userId"]), None)
        if not r or r["status"] != "pending":
            raise Fail(404, "请求不存在或已处理")
        r["status"] = "accepted" if act == "accept" else "rejected"
        if act == "accept":     # friends: both follow each other
            other = S["users"][r["fromUserId"]]
            add_follow(other, u)
            add_follow(u, other)
            notify(other, "peer_accepted", "关注请求已通过", "%s 同意了您的关注请求" % masked(u["phone"]))
        return r


@api("GET", "/api/peer/following")
def peer_following(u, b, q):
    return {"list": follows(u)}


@api("DELETE", "/api/peer/following/([^/]+)")
def peer_unfollow(u, b, q, uid):
    before = len(follows(u))
    u["following"] = [f for f in follows(u) if f["userId"] != uid]
    if len(u["following"]) == before:
        raise Fail(404, "未关注该用户")
    return {"userId": uid}, "已取消关注"


def peer(u, uid):
    if not any(f["userId"] == uid for f in follows(u)) or uid not in S["users"]:
        raise Fail(403, "未关注该用户")
    return S["users"][uid]


@api("GET", "/api/peer/health-summary/([^/]+)")
def peer_summary(u, b, q, uid):
    p = peer(u, uid)
    m = health_metrics(p, {"granularity": "day", "length": "2"})["metrics"]
    week = [a["mainIssues1"] for a in col(p, "analyses", [])
            if a["date"] >= (date.today() - timedelta(days=6)).isoformat() and a.get("mainIssues1")]
    a = latest_analysis(p) or {}
    return {"userId": uid, "maskedPhone": masked(p["phone"]), "nickname": p["nickname"],
            "metrics": [{"label": x["label"], "value": x["value"], "unit": x["unit"],
                         "changeUp": {"up": True, "down": False}.get(x.get("changeDirection"))} for x in m],
            "latestSyndrome": a.get("mainIssues1", ""), "latestDate": a.get("date", ""),
            "weekSyndromes": list(dict.fromkeys(week))}


api("GET", "/api/peer/health-metrics/([^/]+)")(lambda u, b, q, uid: health_metrics(peer(u, uid), q))
api("GET", "/api/peer/tcm-organ-trend/([^/]+)")(lambda u, b, q, uid: organ_trend(peer(u, uid), q))


# ---------------------------------------------------------------- encyclopedia (广济) and analytics

@api("GET", "/api/guangji/volumes", login=False)
def guangji(u, b, q):
    syndromes = sorted({s for o in ORGANS for s in (o + "气虚", o + "阴虚")} |
                       {"肝气郁结", "寒湿困脾", "湿热蕴脾", "脾阳虚", "肾阳虚", "心血虚", "肝血虚", "痰湿蕴肺"})
    vols = [("脏腑", "🫀", [(o + "系统", "经络：%s。常用穴：%s。" % (ORGAN_SYSTEM[o], "、".join(p for p, _, _ in ACUPOINTS[o])))
                            for o in ORGANS]),
            ("证型", "📖", [(s, "病位在%s，属%s。调养：%s" % (organ_of(s), nature_of(s)[0], ADVICE[nature_of(s)[0]][2]))
                           for s in syndromes]),
            ("穴位", "📍", [(p, "%s，%s。%s" % (ORGAN_SYSTEM[o], t, use)) for o in ORGANS for p, t, use in ACUPOINTS[o]]),
            ("时辰", "⏰", [(n, "%02d:00-%02d:00，%s当令，%s。" % (h, (h + 2) % 24, m, t)) for n, h, m, t in SHICHEN])]
    return {"volumes": [{"order": i + 1, "name": n, "emoji": e, "entries": [{"title": t, "content": c} for t, c in es]}
                        for i, (n, e, es) in enumerate(vols)]}


@api("POST", "/api/analytics/events", login=False)
def analytics(u, b, q):
    events = [e for e in b.get("events") or [] if isinstance(e, dict)]
    store = col(u, "events", []) if u else S["events"]
    for e in events:
        store.append(dict(e, receivedAt=iso_now()))
    return {"accepted": len(events)}


# ---------------------------------------------------------------- cloud functions

@fn("user-auth", "get_profile")
def f_get_profile(u, p):
    return profile_view(u)


@fn("user-auth", "update_profile")
def f_update_profile(u, p):
    return post_profile(u, p.get("profile") or {}, {})


@fn("ring-sync", "batch_sync")
def f_batch_sync(u, p):
    rows = col(u, "ringRecords", [])
    seen = {r["timestamp"] for r in rows}
    added = 0
    for r in p.get("records") or []:
        if isinstance(r, dict) and r.get("timestamp") and r["timestamp"] not in seen:
            r = dict(r, deviceId=p.get("deviceId"))
            rows.append(r)
            seen.add(r["timestamp"])
            added += 1
    rows.sort(key=lambda r: str(r["timestamp"]))
    return {"synced": added, "skipped": len(p.get("records") or []) - added, "total": len(rows)}


def ring_rows(u, p):
    rows = col(u, "ringRecords", [])
    if p.get("date"):
        rows = [r for r in rows if str(r["timestamp"]).startswith(p["date"])]
    if p.get("startTime"):
        rows = [r for r in rows if str(r["timestamp"]) >= p["startTime"]]
    if p.get("endTime"):
        rows = [r for r in rows if str(r["timestamp"]) <= p["endTime"]]
    return rows


def mean(rows, key):
    vals = [num(r.get(key), None) for r in rows if r.get(key) is not None]
    vals = [v for v in vals if v is not None]
    return round(sum(vals) / len(vals), 1) if vals else None


def summarize(rows):
    return {"count": len(rows), "avgHeartRate": mean(rows, "heartRate"), "avgSpo2": mean(rows, "spo2"),
            "avgHrv": mean(rows, "hrv"), "avgSkinTemp": mean(rows, "skinTemp"),
            "steps": max([int(num(r.get("steps"))) for r in rows if r.get("steps") is not None] or [0])}


@fn("ring-sync", "get_records")
def f_get_records(u, p):
    rows = ring_rows(u, p)
    return {"records": rows[-int(num(p.get("limit"), 100) or 100):] if p.get("limit") else rows, "total": len(rows)}


@fn("ring-sync", "get_daily_summary")
def f_daily_summary(u, p):
    d = p.get("date") or today()
    return dict(summarize(ring_rows(u, {"date": d})), date=d)


@fn("ring-sync", "get_trends")
def f_trends(u, p):
    days = int(num(p.get("days"), 7)) or 7
    out = []
    for i in range(days - 1, -1, -1):
        d = (date.today() - timedelta(days=i)).isoformat()
        out.append(dict(summarize(ring_rows(u, {"date": d})), date=d))
    return {"days": days, "trends": out}


def ring_analysis_from(rows):
    s = summarize(rows)
    hr, hrv, spo2 = s["avgHeartRate"], s["avgHrv"], s["avgSpo2"]
    findings = []
    if hr is not None:
        findings.append("心率偏快" if hr > 90 else "心率偏慢" if hr < 55 else "心率平稳")
    if hrv is not None:
        findings.append("压力偏高" if hrv < 30 else "自主神经调节良好")
    if spo2 is not None and spo2 < 95:
        findings.append("血氧偏低")
    return {"analysisId": next_id("ra"), "createdAt": iso_now(), "basedOn": s,
            "summary": "，".join(findings) or "数据不足，暂无结论"}


@fn("ring-sync", "request_analysis")
def f_request_analysis(u, p):
    cutoff = datetime.now(timezone.utc) - timedelta(hours=int(num(p.get("hoursBack"), 6)))
    rows = [r for r in col(u, "ringRecords", []) if str(r["timestamp"]) >= cutoff.strftime("%Y-%m-%dT%H:%M:%S")]
    a = ring_analysis_from(rows)
    col(u, "ringAnalyses", []).append(a)
    return a


@fn("ring-sync", "get_analysis")
def f_get_analysis(u, p):
    items = list(reversed(col(u, "ringAnalyses", [])))
    return {"list": items[:int(num(p.get("limit"), 10)) or 10], "total": len(items)}


@fn("tcm-advisor", "get_latest_analysis")
def f_latest_analysis(u, p):
    return latest_analysis(u) or (col(u, "ringAnalyses", []) or [None])[-1]


def advisor_reply(text, u):
    """the AI advisor stand-in: a plain reply built from the user's own message and stored data"""
    text = (text or "").strip()
    hints = [(("睡", "失眠"), "睡前一小时放下手机，按揉神门穴、泡脚，有助安眠。"),
             (("经", "月经", "痛经", "姨妈"), "经期注意保暖，少食生冷，可热敷小腹。"),
             (("累", "乏", "疲"), "气虚易疲乏，宜早睡，适量食用山药、黄芪。"),
             (("压力", "焦虑", "烦"), "情志不畅多与肝郁有关，可多散步、按揉太冲穴。"),
             (("胃", "吃", "饮食"), "饮食宜清淡规律，细嚼慢咽，少食辛辣油腻。")]
    tips = [t for keys, t in hints if any(k in text for k in keys)]
    a = latest_analysis(u)
    if a:
        tips.append("结合您最近的辨证结果（%s），请按「养生」页的建议调理。" % a.get("mainIssues1"))
    return "关于“%s”：%s" % (text[:40], "".join(tips) or "建议保持规律作息、均衡饮食，若不适持续请咨询医生。")


@fn("tcm-advisor", "ask")
def f_ask(u, p):
    sid = p.get("sessionId") or next_id("ts")
    answer = advisor_reply(p.get("question"), u)
    col(u, "tcmHistory", []).append({"sessionId": sid, "question": p.get("question"), "answer": answer,
                                     "createdAt": iso_now()})
    return {"sessionId": sid, "answer": answer}


def cycle_phase(u, d=None):
    prof = u["profile"]
    if not prof.get("lastPeriodDate"):
        return None
    d = d or date.today()
    start = date.fromisoformat(prof["lastPeriodDate"])
    clen, plen = int(prof.get("avgCycleLen") or 28), int(prof.get("avgPeriodLen") or 5)
    day = (d - start).days % clen + 1
    ov = clen - 14
    return "menstrual" if day <= plen else "follicular" if day < ov - 1 else "ovulation" if day <= ov + 1 else "luteal"


PHASE_TIPS = {"menstrual": ["注意保暖，避免受凉", "可饮红糖姜茶", "避免剧烈运动"],
              "follicular": ["适合增加运动量", "多吃优质蛋白", "保持规律作息"],
              "ovulation": ["清淡饮食，多喝水", "情绪容易波动，注意放松", "可适度有氧运动"],
              "luteal": ["少吃咸辣，减轻水肿", "按揉三阴交缓解不适", "保证睡眠"]}


@fn("tcm-advisor", "get_tips")
def f_tips(u, p):
    phase = p.get("customPhase") or cycle_phase(u) or "follicular"
    return {"phase": phase, "tips": PHASE_TIPS.get(phase, PHASE_TIPS["follicular"])}


@fn("tcm-advisor", "get_history")
def f_history(u, p):
    items = list(reversed(col(u, "tcmHistory", [])))
    return page(items, p)


@fn("vitals-manager", "record_vital")
def f_record_vital(u, p):
    v = {"id": next_id("v"), "date": p.get("date") or today(), "vitals": p.get("vitals") or {},
         "notes": p.get("notes") or "", "createdAt": iso_now()}
    col(u, "vitals", []).append(v)
    return v


@fn("vitals-manager", "get_vitals")
def f_get_vitals(u, p):
    rows = sorted((v for v in col(u, "vitals", []) if in_range(v["date"], p)), key=lambda v: v["date"], reverse=True)
    return {"list": rows[:int(num(p.get("limit"), 30)) or 30], "total": len(rows)}


@fn("vitals-manager", "get_stats")
def f_vital_stats(u, p):
    start = (date.today() - timedelta(days=int(num(p.get("days"), 30)))).isoformat()
    vals = [num(v["vitals"][p.get("vitalType")], None) for v in col(u, "vitals", [])
            if v["date"] >= start and p.get("vitalType") in v["vitals"]]
    nums = [x for x in vals if isinstance(x, (int, float))]
    return {"vitalType": p.get("vitalType"), "count": len(vals),
            "avg": round(sum(nums) / len(nums), 2) if nums else None,
            "min": min(nums) if nums else None, "max": max(nums) if nums else None}


@fn("cycle-manager", "add_cycle")
def f_add_cycle(u, p):
    if not p.get("startDate"):
        raise Fail(400, "startDate 不能为空")
    c = {"cycleId": next_id("c"), "startDate": p["startDate"], "endDate": None, "periodLen": p.get("periodLen"),
         "symptoms": p.get("symptoms") or [], "mood": p.get("mood"), "notes": p.get("notes") or "",
         "createdAt": iso_now()}
    col(u, "cycles", []).append(c)
    return c


def find_cycle(u, cid):
    c = next((c for c in col(u, "cycles", []) if c["cycleId"] == cid), None)
    if not c:
        raise Fail(404, "周期记录不存在")
    return c


@fn("cycle-manager", "update_cycle")
def f_update_cycle(u, p):
    c = find_cycle(u, p.get("cycleId"))
    for k in ("endDate", "periodLen", "symptoms", "mood", "notes"):
        if k in p:
            c[k] = p[k]
    return c


@fn("cycle-manager", "list_cycles")
def f_list_cycles(u, p):
    return page(sorted(col(u, "cycles", []), key=lambda c: c["startDate"], reverse=True), p, 12)


@fn("cycle-manager", "delete_cycle")
def f_delete_cycle(u, p):
    c = find_cycle(u, p.get("cycleId"))
    u["cycles"].remove(c)
    return {"deleted": c["cycleId"]}


def cycle_basis(u):
    starts = sorted({c["startDate"] for c in col(u, "cycles", [])})
    if not starts and u["profile"].get("lastPeriodDate"):
        starts = [u["profile"]["lastPeriodDate"]]
    gaps = [(date.fromisoformat(b) - date.fromisoformat(a)).days for a, b in zip(starts, starts[1:])]
    gaps = [g for g in gaps if 15 <= g <= 60]
    clen = round(sum(gaps) / len(gaps)) if gaps else int(u["profile"].get("avgCycleLen") or 28)
    lens = [int(num(c.get("periodLen"))) for c in col(u, "cycles", []) if c.get("periodLen")]
    plen = round(sum(lens) / len(lens)) if lens else int(u["profile"].get("avgPeriodLen") or 5)
    return starts, clen, plen


@fn("cycle-manager", "predict_next")
def f_predict(u, p):
    starts, clen, plen = cycle_basis(u)
    if not starts:
        raise Fail(404, "暂无周期记录")
    nxt = date.fromisoformat(starts[-1]) + timedelta(days=clen)
    while nxt < date.today():
        nxt += timedelta(days=clen)
    ov = nxt - timedelta(days=14)
    return {"nextPeriodStart": nxt.isoformat(), "nextPeriodEnd": (nxt + timedelta(days=plen - 1)).isoformat(),
            "ovulationDate": ov.isoformat(), "fertileStart": (ov - timedelta(days=5)).isoformat(),
            "fertileEnd": (ov + timedelta(days=1)).isoformat(), "avgCycleLen": clen, "avgPeriodLen": plen,
            "basedOnCycles": len(starts)}


@fn("cycle-manager", "get_calendar")
def f_calendar(u, p):
    y, m = int(num(p.get("year"))), int(num(p.get("month")))
    starts, clen, plen = cycle_basis(u)
    first = date(y, m, 1)
    days = []
    d = first
    while d.month == m:
        kind = "normal"
        if starts:
            base = date.fromisoformat(starts[-1])
            past = [date.fromisoformat(s) for s in starts if date.fromisoformat(s) <= d]
            ref = past[-1] if past else base
            if d > base:
                ref = base + timedelta(days=((d - base).days // clen) * clen)
            k = (d - ref).days
            ov = clen - 14
            kind = "period" if 0 <= k < plen else "ovulation" if k == ov else "fertile" if ov - 5 <= k <= ov + 1 else "normal"
        log_row = col(u, "periodLogs", {}).get(d.isoformat())
        days.append({"date": d.isoformat(), "type": kind, "log": log_row})
        d += timedelta(days=1)
    return {"year": y, "month": m, "days": days}


@fn("push-manager", "register_token")
def f_push_register(u, p):
    if not p.get("pushToken"):
        raise Fail(400, "pushToken 不能为空")
    push = col(u, "push", {"tokens": [], "preferences": {}})
    push["tokens"] = [t for t in push["tokens"] if t["pushToken"] != p["pushToken"]]
    push["tokens"].append({"pushToken": p["pushToken"], "platform": p.get("platform") or "", "registeredAt": iso_now()})
    return {"tokens": [t["pushToken"] for t in push["tokens"]]}


@fn("push-manager", "unregister_token")
def f_push_unregister(u, p):
    push = col(u, "push", {"tokens": [], "preferences": {}})
    before = len(push["tokens"])
    push["tokens"] = [t for t in push["tokens"] if t["pushToken"] != p.get("pushToken")]
    return {"removed": before - len(push["tokens"]), "tokens": [t["pushToken"] for t in push["tokens"]]}


@fn("push-manager", "update_preferences")
def f_push_prefs(u, p):
    push = col(u, "push", {"tokens": [], "preferences": {}})
    for k in ("periodReminder", "ovulationReminder", "dailyTips", "reminderDaysBefore"):
        if k in p:
            push["preferences"][k] = p[k]
    return {"preferences": push["preferences"]}


# ---------------------------------------------------------------- upgrade check (form-urlencoded, no login)

@api("POST", "/api/common/appUpgradeInfo", login=False)
def upgrade_info(u, b, q):
    rel = S["releases"].get(b.get("app_package") or "")
    return {"appUpgrade": rel}


# ---------------------------------------------------------------- debug paths for tests

def debug(path, q, body):
    if path == "/__stand-in/sms":
        sent = S["sms"].get(q.get("phone") or "")
        return {"phone": q.get("phone"), "code": sent["code"] if sent else None}
    if path == "/__stand-in/make-doctor":
        phone = q.get("phone") or ""
        check_phone(phone)
        u = user_by_phone(phone) or new_user(phone)
        u["isDoctor"] = True
        if u["nickname"] == "用户" + phone[-4:]:
            u["nickname"] = "顾问" + phone[-4:]
        return me(u)
    if path == "/__stand-in/user":
        u = user_by_phone(q.get("phone") or "")
        if not u:
            raise Fail(404, "no such user")
        return u
    if path == "/__stand-in/release":
        pkg, ver = body.get("app_package") or "", body.get("appVersion") or ""
        if not pkg or not ver:
            raise Fail(400, "app_package and appVersion are needed")
        rel = {"appVersion": ver, "title": body.get("title") or "发现新版本 v" + ver,
               "updateContent": body.get("updateContent") or "", "forceUpdate": 1 if body.get("forceUpdate") else 0,
               "apkSize": int(num(body.get("apkSize"), 64 * 1024)),
               "downloadUrl": body.get("downloadUrl") or "%s/__stand-in/apk/%s-%s.apk" % (BASE, pkg, ver)}
        S["releases"][pkg] = rel
        return rel
    raise Fail(404, "no such path")


BASE = ""


# ---------------------------------------------------------------- HTTP

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *a):
        log(fmt % a)

    def send(self, status, payload, ctype="application/json; charset=utf-8"):
        raw = payload if isinstance(payload, bytes) else json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n).decode("utf-8") if n else ""
        if "application/x-www-form-urlencoded" in (self.headers.get("Content-Type") or ""):
            return {k: v[0] for k, v in parse_qs(raw).items()}
        try:
            b = json.loads(raw) if raw.strip() else {}
        except ValueError:
            raise Fail(400, "请求体不是合法 JSON")
        return b if isinstance(b, dict) else {}

    def handle_any(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        try:
            with LOCK:
                m = re.fullmatch(r"/__stand-in/apk/(.+)\.apk", url.path)
                if m and self.command == "GET":
                    return self.send_apk(m.group(1))
                body = self.body()
                if url.path.startswith("/__stand-in/"):
                    data, msg = debug(url.path, q, body), "OK"
                elif url.path.startswith("/functions/") and self.command == "POST":
                    data, msg = self.call_function(url.path[len("/functions/"):], body)
                else:
                    data, msg = self.call_api(url.path, q, body)
                if self.command != "GET":
                    save()
            self.send(200, {"code": 0, "message": msg, "data": data})
        except Fail as e:
            self.send(200, {"code": e.code, "message": e.message, "data": None})
        except Exception as e:  # a fault in the stand-in itself
            log("error:", repr(e))
            self.send(500, {"code": 500, "message": "服务器内部错误: %r" % e, "data": None})

    def call_api(self, path, q, body):
        for method, rx, login, handler in ROUTES:
            m = rx.match(path)
            if m and method == self.command:
                auth = self.headers.get("Authorization") or ""
                token = auth[7:].strip() if auth.startswith("Bearer ") else ""
                u = user_of(token) if login or token else None
                out = handler(u, body, q, *m.groups())
                return out if isinstance(out, tuple) else (out, "OK")
        raise Fail(404, "接口不存在: %s %s" % (self.command, path))

    def call_function(self, name, p):
        handler = FUNCTIONS.get((name, p.get("action")))
        if not handler:
            raise Fail(404, "未知云函数或 action: %s/%s" % (name, p.get("action")))
        out = handler(user_of(p.get("token")), p)
        return out if isinstance(out, tuple) else (out, "OK")

    def send_apk(self, name):
        pkg, _, ver = name.rpartition("-")
        rel = S["releases"].get(pkg)
        if not rel or rel["appVersion"] != ver:
            return self.send(404, {"code": 404, "message": "no such apk", "data": None})
        seed = random.Random(name)
        self.send(200, b"PK\x03\x04" + bytes(seed.getrandbits(8) for _ in range(rel["apkSize"] - 4)),
                  "application/vnd.android.package-archive")

    do_GET = do_POST = do_PUT = do_DELETE = handle_any


def save():
    if ARGS.state:
        tmp = ARGS.state + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(S, f, ensure_ascii=False)
        os.replace(tmp, ARGS.state)


def main():
    global ARGS, BASE
    ap = argparse.ArgumentParser(description="Stand-in for the app's backend (127.0.0.1 only).")
    ap.add_argument("--port", type=int, default=8080, help="0 picks a free port")
    ap.add_argument("--state", help="JSON file that keeps the state across runs")
    ap.add_argument("--doctor-phones", default="", help="comma-separated phones that are doctor accounts")
    ARGS = ap.parse_args()
    ARGS.doctor_phones = {p.strip() for p in ARGS.doctor_phones.split(",") if p.strip()}
    S.update(fresh_state())
    if ARGS.state and os.path.exists(ARGS.state):
        with open(ARGS.state, encoding="utf-8") as f:
            S.update(json.load(f))
    for u in S["users"].values():
        if u["phone"] in ARGS.doctor_phones:
            u["isDoctor"] = True
    server = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    server.daemon_threads = True
    port = server.server_address[1]
    BASE = "http://127.0.0.1:%d" % port
    print("PORT %d" % port, flush=True)
    log("backend stand-in on %s" % BASE)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
