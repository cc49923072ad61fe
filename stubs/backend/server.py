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
    u = {"userId": uid, "phone": phone, "password": None, "nickname": nickname or ("用户" + phone[-4:] if phone else "微信用户"),
         "avatar": "", "created_at": iso_now(), "isDoctor": bool(phone) and phone in ARGS.doctor_phones,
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


PROFILE_KEYS = ("birthYear", "lastPeriodDate", "avgPeriodLen", "avgCycleLen", "nickname", "avatar")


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
    for k in PROFILE_KEYS:
        if k in b and b[k] is not None:
            if k in ("nickname", "avatar"):
                u[k] = b[k]
            else:
                u["profile"][k] = num(b[k]) if k != "lastPeriodDate" else str(b[k])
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


# ---------------------------------------------------------------- tcm

def latest_analysis(u):
    items = col(u, "analyses", [])
    return items[-1] if items else None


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
                body = self.body() if self.command in ("POST", "PUT") else {}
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
