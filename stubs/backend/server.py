# Stand-in for the payments back end: answers the app's server contract over HTTPS from state seeded by seed.json.
import copy, errno, html, json, os, ssl, struct, sys, threading, time, uuid, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

HOST = "https://login.portal.example/"
SEED = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json"), encoding="utf-8"))
WDEF = {"notice": "", "outletid": None, "aepsMerchantCode": "", "ccWallet": "0.0", "aepsBalance": 0.0,
        "mainWallet": 0.0, "commissionWallet": 0.0, "rewardWallet": 0.0, "lat": 0.0, "lon": 0.0}
BDEF = {"subscription": False, "userType": "retailer", "custplan": {"amount": 0, "plandetails": []}, "planDetails": [],
        "subsUlr": "", "subimgurl": "", "ekyc_status": "pending", "kyc_status": "pending"}
KINDS = ("fundrequest", "wallet2wallet", "settlement", "aeps", "matm")
SDK = ("v1/common/bank", "sdk/v1/aeps/2fa", "sdk/v1/aeps/2fa/face", "sdk/v1/aeps/txn")
HTML = "text/html; charset=utf-8"
LOCK = threading.Lock()
S = {}


class No(Exception):
    pass


def reset():
    S.clear()
    S.update(copy.deepcopy(SEED), records=[], issued={})


def merge(a, b):
    for k, v in b.items():
        if isinstance(v, dict) and isinstance(a.get(k), dict):
            merge(a[k], v)
        else:
            a[k] = v


def chunk(t, d):
    return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))


PNG = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 48, 48, 8, 2, 0, 0, 0))
       + chunk(b"IDAT", zlib.compress((b"\0" + bytes((200, 210, 220)) * 48) * 48)) + chunk(b"IEND", b""))


def need(b, *fields):
    for f in fields:
        if b.get(f) is None or str(b[f]).strip() == "":
            raise No(f + " is required")


def amt(v, limit=None, msg="Insufficient balance"):
    a = float(v) if str(v).strip().replace(".", "", 1).isdigit() else 0
    if not a > 0:
        raise No("Invalid amount")
    if limit is not None and a > float(limit) + 1e-9:
        raise No(msg)
    return a


def add(w, k, x):
    w[k] = round(w.get(k, 0.0) + x, 2)


def nid(p=""):
    return p + uuid.uuid4().hex[:12].upper()


def rec(_k, _u, **f):
    r = {"id": nid("R"), "time": time.strftime("%Y-%m-%d %H:%M:%S")}
    r.update(f, kind=_k, user=_u)
    S["records"].append(r)


def find(items, i):
    return next((x for x in items if str(x.get("id")) == str(i)), None)


def svc(s):
    return {"serviceName": "", "serviceSlug": "", "isActive": "active", "serviceRemark": "",
            "iconUrl": "https://images.assets.example/b2b/icons/%s.png" % (s.get("serviceSlug") or "service"),
            **s, "subService": [svc(x) for x in s.get("subService") or []]}


def initiate(kind, *required):
    def f(b, u, uid):
        need(b, *required)
        ref = nid(kind.upper())
        S["issued"][ref] = {"user": uid, "kind": kind}
        d = {"mobileNo": u["mobile"], "appId": u.get("appId", ""), "appSecret": u.get("appSecret", ""),
             "clientRefId": ref}
        if kind == "matm":
            d["merchantCode"] = u.get("merchantCode", "")
        return kind.upper() + " initiated", d
    return f


def update(kind):
    def f(b, u, uid):
        rec(kind, uid, **b)
        return "Transaction updated", None
    return f


def pg(b, uid, *required):
    need(b, *required)
    if b.get("amount") not in (None, ""):
        amt(b["amount"])
    ref, base = nid("PG"), S.get("pgBase", HOST + "pg/pay/")
    S["issued"][ref] = dict(b, user=uid, kind="pg")
    return S.get("pgMessage", "Payment link generated"), {"url": base + ref} if base else {}


def move_fund(b, u, uid):
    need(b, "type")
    t, w = b["type"], u["wallet"]
    if t == "loadwalletpg":
        return pg(b, uid, "name", "mobile", "email", "amount")
    if t == "commission":
        need(b, "mode", "amount")
        mode, bank = str(b["mode"]).upper(), {}
        if mode not in ("WALLET", "BANK"):
            raise No("Invalid mode")
        if mode == "BANK":
            need(b, "bankId")
            bank = find(u.get("banks", []), b["bankId"])
            if not bank:
                raise No("Unknown bank account")
        a = amt(b["amount"], w["commissionWallet"], "Insufficient commission balance")
        add(w, "commissionWallet", -a)
        add(w, "mainWallet", 0 if bank else a)
        rec("settlement", uid, mode=mode, amount=a, account=bank.get("account", ""), ifsc=bank.get("ifsc", ""),
            status="PENDING" if bank else "SUCCESS")
        done = "paid out to account " + bank["account"] if bank else "moved to main wallet"
        return "Commission of %.2f %s" % (a, done), None
    if t != "ccsettlement":
        raise No("Invalid type")
    need(b, "mobile", "beneficiaryId", "amount")
    r = S["ccRemitters"].get(str(b["mobile"])) or {}
    if not r.get("registered"):
        raise No("Unknown remitter")
    ben = find(r.get("beneficiaries", []), b["beneficiaryId"])
    if not ben:
        raise No("Unknown beneficiary")
    a = amt(b["amount"], w["ccWallet"], "Insufficient CC wallet balance")
    w["ccWallet"] = str(round(float(w["ccWallet"]) - a, 2))
    rec("settlement", uid, mode="CC", amount=a, account=ben["account"], mobile=b["mobile"], beneficiary=ben["name"],
        status="SUCCESS")
    return "CC settlement of %.2f to %s done" % (a, ben["name"]), None


def remitters(store, lookup, unknown):
    def f(b, u, uid):
        need(b, "type", "mobile")
        m = str(b["mobile"])
        r = S[store].get(m) or {}
        if b["type"] == lookup:
            if not r.get("registered"):
                return "Remitter not found", {"txnStatus": unknown}
            return "Remitter found", {"txnStatus": "TXN", "mobile": m, "beneficiaries": r.get("beneficiaries", [])}
        if b["type"] != "registration":
            raise No("Invalid type")
        need(b, "name")
        if r.get("registered"):
            raise No("Remitter already registered")
        S[store][m] = {"name": b["name"], "registered": True, "beneficiaries": r.get("beneficiaries", [])}
        return "Remitter registered", None
    return f


def load_wallet(b, u, uid):
    need(b, "fundBankId", "paymode", "amount")
    rec("fundrequest", uid, fundBankId=b["fundBankId"], paymode=b["paymode"], amount=amt(b["amount"]),
        refNo=b.get("refNo", ""), remark=b.get("remark", ""), status="PENDING")
    return "Fund request submitted", None


def w2w(b, u, uid):
    need(b, "mobile", "amount", "pin")
    if str(b["pin"]) != str(u.get("tpin")):
        raise No("Invalid T-PIN")
    to = next((v for v in S["users"].values() if v.get("mobile") == str(b["mobile"])), None)
    if not to:
        raise No("Unknown mobile")
    a = amt(b["amount"], u["wallet"]["mainWallet"])
    add(u["wallet"], "mainWallet", -a)
    add(to.setdefault("wallet", {}), "mainWallet", a)
    rec("wallet2wallet", uid, mobile=b["mobile"], amount=a, remark=b.get("remark", ""), status="SUCCESS")
    return "Rs %.2f transferred to %s" % (a, b["mobile"]), None


def bank_add(b, u, uid):
    need(b, "account", "ifsc", "name")
    banks = u.setdefault("banks", [])
    banks.append({"id": max([int(x["id"]) for x in banks] + [0]) + 1, "account": str(b["account"]),
                  "ifsc": str(b["ifsc"]).upper(), "name": b["name"]})
    return "Bank account added", None


def affiliates(b, u, uid):
    cs = [c for c in u.get("affiliates", []) if not b.get("sellEarnId") or str(c.get("sellEarnId")) == b["sellEarnId"]]
    return "Customers", {"totalComm": "%.2f" % sum(float(c.get("commission") or 0) for c in cs), "customerDetails": cs}


A = "api/android/user/"
APP = {
    A + "walletbalancev2": lambda b, u, _: ("Balance", dict({k: u.get(k, v) for k, v in BDEF.items()},
                                                             data=u["wallet"])),
    A + "servicelist": lambda *_: ("Services", [svc(s) for s in S["services"]]),
    A + "affiliate/list/department": lambda *_: ("Departments", S["departments"]),
    A + "servicelink/list": lambda *_: ("Service links", S["links"]),
    "api/slider": lambda *_: ("Slides", S["slides"]),
    A + "aeps/transaction/initiate": initiate("aeps"),
    A + "matm/transaction/initiate": initiate("matm", "txnType", "amount"),
    A + "matm/transaction/update": update("matm"),
    A + "aeps/transaction/update": update("aeps"),
    A + "ipaydmt/getdata": lambda b, u, _: ("Agent data", {"agent": {"ipayOutletId": u.get("ipayOutletId", "")},
                                                          "banks": S["aepsBanks"]}),
    "api/android/pg/transaction": lambda b, u, uid: pg(b, uid, "name", "mobile", "email", "amount"),
    A + "fund/moveFund": move_fund,
    "api/android/cc/transaction": lambda b, u, uid: pg(b, uid, "type"),
    A + "payout/transaction": remitters("remitters", "fetchbeneficiary", "CNF"),
    "api/android/xdmt/transaction": remitters("ccRemitters", "verification", "RNF"),
    A + "fund/banklist": lambda *_: ("Fund banks", S["fundBanks"]),
    A + "fund/loadWallet": load_wallet,
    A + "fund/wallet2wallet": w2w,
    A + "bankaccount/list": lambda b, u, _: ("Bank accounts", u.setdefault("banks", [])),
    A + "bankaccount/add": bank_add,
    "api/android/geturl/gibl": lambda b, *_: ("GIBL url", {
        "url": HOST + "gibl/portal", "ret_data": "agent=%s&ref=%s" % (b.get("user_id"), nid("GB"))}),
    A + "affiliate/submitDetailList": affiliates,
}


def creds(b):
    need(b, "appId", "appSecret", "clientRefId")
    iss = S["issued"].get(str(b["clientRefId"])) or {}
    u = S["users"].get(iss.get("user")) if iss.get("kind") == "aeps" else None
    if not u:
        raise No("Invalid clientRefId")
    if [u.get("appId", ""), u.get("appSecret", "")] != [b["appId"], b["appSecret"]]:
        raise No("Invalid credentials")
    return iss["user"]


def sdk(p, b):
    if p == SDK[0]:
        if b.get("appId") or b.get("appSecret") or b.get("clientRefId"):
            creds(b)
        return "Bank list", S["aepsBanks"]
    uid = creds(b)
    if p != SDK[3]:
        need(b, "aadhaarNo", "pidData")
        return "Authentication successful", {"clientRefId": b["clientRefId"]}
    need(b, "aadhaarNo", "txnType")
    ad, t, shown = str(b["aadhaarNo"]).strip(), str(b["txnType"]).upper(), "0"
    c = S["customers"].get(ad)
    if not c:
        raise No("Invalid Aadhaar number")
    if t == "CW":
        need(b, "amount")
        a = amt(b["amount"], c["balance"], "Insufficient balance in customer account")
        shown = str(b["amount"]).strip()
        add(c, "balance", -a)
        add(S["users"][uid]["wallet"], "aepsBalance", a)
        c.setdefault("statement", []).append({"date": time.strftime("%Y-%m-%d"), "type": "DR", "amount": "%.2f" % a,
                                              "narration": "AEPS cash withdrawal"})
    elif t not in ("BE", "MS"):
        raise No("Invalid txnType")
    d = {"clientRefId": b["clientRefId"], "txnType": t, "amount": shown, "balance": "%.2f" % c["balance"],
         "rrn": "%012d" % (uuid.uuid4().int % 10 ** 12), "txnId": nid("TXN"),
         "bankName": next((k["bankName"] for k in S["aepsBanks"] if k["iinno"] == str(b.get("bankIin"))), ""),
         "aadhaarNo": "XXXXXXXX" + ad[-4:]}
    if t == "MS":
        d["statement"] = c.get("statement", [])[-5:][::-1]
    return {"BE": "Balance enquiry successful", "CW": "Cash withdrawal successful", "MS": "Mini statement"}[t], d


def page(title, body):
    return ("<!DOCTYPE html><html><head><meta charset='utf-8'><title>%s</title></head><body><h3>%s</h3>%s</body></html>"
            % (title, title, body)).encode()


def report(kind, uid):
    rows = [r for r in S["records"] if r["kind"] == kind and (not uid or r["user"] == uid)]
    cols = []
    for r in rows:
        cols += [k for k in r if k not in cols and k not in ("kind", "user")]

    def e(v):
        return html.escape(v if isinstance(v, str) else json.dumps(v))
    body = "<table border='1'><tr>%s</tr>%s</table>" % ("".join("<th>%s</th>" % e(c) for c in cols), "".join(
        "<tr>%s</tr>" % "".join("<td>%s</td>" % e(r.get(c, "")) for c in cols) for r in rows))
    return page(kind + " report", body if rows else "<p>No records</p>")


class H(BaseHTTPRequestHandler):
    timeout = 60

    def log_message(self, *a):
        pass

    def out(self, code, body, ctype="application/json; charset=utf-8"):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        u = urlsplit(self.path)
        p = u.path.strip("/")
        if p.lower().endswith((".png", ".jpg", ".jpeg")):
            return self.out(200, PNG, "image/png")
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            j = json.loads(raw or b"{}")
        except ValueError:
            j = dict(parse_qsl(raw.decode("utf-8", "replace")))
        b = dict(parse_qsl(u.query), **(j if isinstance(j, dict) else {}))
        uid = self.headers.get("user_id") or ""
        with LOCK:
            if p.startswith("report/") and p[7:] in KINDS:
                return self.out(200, report(p[7:], uid or b.get("user_id", "")), HTML)
            if p.startswith(("pg/pay/", "gibl/")):
                return self.out(200, page("Payment page" if p[0] == "p" else "GIBL portal", html.escape(p)), HTML)
            code = 200
            try:
                if p == "test/reset":
                    reset()
                    msg, data = "State reset", None
                elif p == "test/state":
                    if self.command == "POST":
                        if not isinstance(j, dict):
                            raise No("JSON object required")
                        merge(S, j)
                    msg, data = "State", S
                elif p in SDK:
                    msg, data = sdk(p, b)
                elif p not in APP:
                    code = 404
                    raise No("Unknown endpoint " + p)
                else:
                    usr = S["users"].get(uid)
                    if not usr or usr.get("token") != self.headers.get("apptoken"):
                        raise No("Invalid token")
                    for k, v in WDEF.items():
                        usr.setdefault("wallet", {}).setdefault(k, v)
                    msg, data = APP[p](b, usr, uid)
                res = {"statusCode": "0x0200", "status": "SUCCESS"}
                if msg is not None:
                    res["message"] = msg
                if data is not None:
                    res["data"] = data
            except No as e:
                res = {"statusCode": "0x0202", "status": "FAILED", "message": str(e)}
            body = json.dumps(res).encode()
        self.out(code, body)

    do_POST = do_GET


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def finish_request(self, request, client_address):
        request.settimeout(60)
        self.RequestHandlerClass(self.ctx.wrap_socket(request, server_side=True), client_address, self)

    def handle_error(self, request, client_address):
        pass


def main():
    reset()
    try:
        srv = Server((os.environ.get("BACKEND_IP", "127.0.0.1"), int(os.environ.get("BACKEND_PORT") or 443)), H)
    except OSError as e:
        if e.errno == errno.EADDRINUSE:
            sys.exit(0)
        raise
    srv.ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    srv.ctx.load_cert_chain(os.path.join(sys.argv[1], "server.pem"), os.path.join(sys.argv[1], "server.key"))
    srv.serve_forever()


if __name__ == "__main__":
    main()
