#!/usr/bin/env python3
"""Stand-in for the Torratec Assistant backend (the real server can't be had):
a small in-memory HTTP/JSON server, seeded from seed.json, for running the
Android app and its tests. Writes change what later reads return; nothing is saved.

Usage: python3 stubs/server.py PORT   (PORT 0 picks a free port)
"""
import json
import re
import secrets
import sys
import threading
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, unquote, urlparse

MONTHS = ["janvier", "février", "mars", "avril", "mai", "juin", "juillet",
          "août", "septembre", "octobre", "novembre", "décembre"]
LABELS = {"vente": "Ventes", "negociation": "Négociations", "question": "Questions",
          "favori": "Favoris", "litige": "Litiges"}
LOCK = threading.Lock()
BASE_URL = ""


def now():
    return datetime.now(timezone.utc).replace(microsecond=0)


def parse_dt(s):
    dt = datetime.fromisoformat(s.replace(" ", "+"))  # "+" in a query string becomes a space
    return dt if dt.tzinfo else dt.replace(tzinfo=timezone.utc)


def resolve_dates(obj, midnight):
    """Turn every {"day": d, "hour": h} in the seed into an ISO date relative to today."""
    if isinstance(obj, dict):
        if set(obj) <= {"day", "hour"} and "day" in obj:
            return (midnight + timedelta(days=obj["day"], hours=obj.get("hour", 0))).isoformat()
        return {k: resolve_dates(v, midnight) for k, v in obj.items()}
    if isinstance(obj, list):
        return [resolve_dates(v, midnight) for v in obj]
    return obj


def load_state():
    seed = json.loads((Path(__file__).parent / "seed.json").read_text(encoding="utf-8"))
    midnight = now().replace(hour=0, minute=0, second=0)
    state = resolve_dates(seed, midnight)
    for t in state["threads"]:
        t.setdefault("queued", [])
        t.setdefault("hold", False)
        for m in t["messages"]:
            m.setdefault("price", "")
            m.setdefault("photos", [])
    for s in state["sales"]:
        s["margin"] = round(s["price"] - s["cost"], 2)
    state.update(tokens=set(), feedback=[], buffer=[], photos={}, files=[], sku_pdfs=[])
    return state


STATE = {}


class Oops(Exception):
    """Raised as Oops(status, "message en français") to answer {"error": ...}."""


def money(x):
    return round(float(x), 2)


def price_text(p):
    return ("%.2f" % p).rstrip("0").rstrip(".")


# ---------- PDF ----------

def make_pdf(lines, width=595, height=842):
    """A real one-page PDF 1.4 with Helvetica text lines."""
    def esc(s):
        s = s.replace("–", "-").replace("€", "EUR").encode("latin-1", "replace").decode("latin-1")
        return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
    text = "BT /F1 10 Tf 12 TL 40 %d Td " % (height - 50)
    text += " ".join("(%s) Tj T*" % esc(line) for line in lines) + " ET"
    stream = text.encode("latin-1")
    objects = [
        b"<< /Type /Catalog /Pages 2 0 R >>",
        b"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        b"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %d %d] /Resources << /Font << /F1 4 0 R >> >> "
        b"/Contents 5 0 R >>" % (width, height),
        b"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
        b"<< /Length %d >>\nstream\n" % len(stream) + stream + b"\nendstream",
    ]
    out = bytearray(b"%PDF-1.4\n")
    offsets = []
    for i, body in enumerate(objects, 1):
        offsets.append(len(out))
        out += b"%d 0 obj\n" % i + body + b"\nendobj\n"
    xref = len(out)
    out += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objects) + 1)
    out += b"".join(b"%010d 00000 n \n" % o for o in offsets)
    out += b"trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objects) + 1, xref)
    return bytes(out)


def label_pdf(sale):
    return make_pdf(["Bordereau d'envoi", sale["title"], "SKU : " + sale["sku"],
                     "Transaction : " + sale["transaction_id"], "Compte : " + sale["account"]],
                    283, 425)


# ---------- multipart ----------

def parse_multipart(content_type, body):
    """Return {field name: (filename, bytes)} from a multipart/form-data body."""
    boundary = content_type.split("boundary=", 1)[1].strip().strip('"').encode()
    fields = {}
    for part in body.split(b"--" + boundary):
        if b"\r\n\r\n" not in part:
            continue
        head, data = part.split(b"\r\n\r\n", 1)
        name = re.search(rb'name="([^"]*)"', head)
        filename = re.search(rb'filename="([^"]*)"', head)
        if name:
            fields[name.group(1).decode()] = (filename.group(1).decode() if filename else None,
                                              data[:-2] if data.endswith(b"\r\n") else data)
    return fields


# ---------- dashboard ----------

def dashboard():
    sales, accounts = STATE["sales"], [a["name"] for a in STATE["accounts"]]
    t = now()
    today = t.date()

    def totals(group):
        revenue = sum(s["price"] for s in group)
        margin = sum(s["price"] - s["cost"] for s in group)
        return {"sales": len(group), "revenue": money(revenue), "margin": money(margin)}

    monthly = []
    y, m = today.year, today.month
    for i in range(6):
        group = [s for s in sales if s["sold_at"][:7] == "%04d-%02d" % (y, m)]
        monthly.append({"label": "%s %d" % (MONTHS[m - 1], y), **totals(group), "current": i == 0})
        y, m = (y, m - 1) if m > 1 else (y - 1, 12)

    weeks = []
    monday = today - timedelta(days=today.weekday())
    for i in range(7, -1, -1):
        start = monday - timedelta(weeks=i)
        group = [s for s in sales if start <= parse_dt(s["sold_at"]).date() < start + timedelta(days=7)]
        tt = totals(group)
        weeks.append({"week": start.isoformat(), "revenue": tt["revenue"], "margin": tt["margin"],
                      "sales": {a: sum(1 for s in group if s["account"] == a) for a in accounts}})

    favs = STATE["favorites"]
    days = [today - timedelta(days=i) for i in range(13, -1, -1)]
    fav_days = [{"day": d.isoformat(), "by_account": {
        a: sum(f["n"] for f in favs if f["account"] == a and parse_dt(f["at"]).date() == d) for a in accounts}}
        for d in days]

    profit = {a: totals([s for s in sales if s["account"] == a]) for a in accounts}
    for tt in profit.values():
        tt["margin_percent"] = money(tt["margin"] / tt["revenue"] * 100) if tt["revenue"] else 0

    stock = [a for a in STATE["articles"] if not a["sold"]]
    all_totals = totals(sales)
    return {
        "sales": {"count": all_totals["sales"], "revenue": all_totals["revenue"], "margin": all_totals["margin"]},
        "stock": {"count": len(stock), "active": sum(1 for a in stock if a.get("online")),
                  "value": money(sum(a["price"] for a in stock))},
        "favorites": {"total": sum(f["n"] for f in favs),
                      "last_24h": sum(f["n"] for f in favs if parse_dt(f["at"]) >= t - timedelta(hours=24)),
                      "last_7d": sum(f["n"] for f in favs if parse_dt(f["at"]) >= t - timedelta(days=7))},
        "monthly": monthly,
        "charts": {"accounts": accounts, "weeks": weeks, "favorites": fav_days},
        "profit": {"by_account": profit},
        "alerts": STATE["alerts"],
        "message": STATE["message"],
        "unread": sum(1 for th in STATE["threads"] if th["unread"]),
    }


# ---------- threads ----------

def thread_item(t):
    last = t["messages"][-1] if t["messages"] else {"body": "", "created_at": ""}
    return {"account": t["account"], "conversation_id": t["conversation_id"], "platform": t["platform"],
            "other_user": t["other_user"], "item_title": t["item_title"], "last_text": last["body"],
            "last_date": last["created_at"], "category": t["category"], "unread": t["unread"], "avatar": "",
            # the conversation screen shows the item it was opened with until its own copy arrives
            "opposite_login": t["other_user"], "title": t["item_title"]}


def list_threads(q):
    threads = STATE["threads"]
    shown = threads
    if q.get("category"):
        shown = [t for t in shown if t["category"] == q["category"]]
    if q.get("unread") == "1":
        shown = [t for t in shown if t["unread"]]
    if q.get("q"):
        needle = q["q"].lower()
        shown = [t for t in shown if needle in t["other_user"].lower() or needle in t["item_title"].lower()
                 or any(needle in m["body"].lower() for m in t["messages"])]
    items = sorted((thread_item(t) for t in shown), key=lambda i: parse_dt(i["last_date"]), reverse=True)
    counts = {c: sum(1 for t in threads if t["category"] == c) for c in LABELS}
    return {"threads": items, "counts": counts, "labels": LABELS, "total": len(threads),
            "unread": sum(1 for t in threads if t["unread"])}


def find(items, test, error):
    for x in items:
        if test(x):
            return x
    raise Oops(404, error)


def nth(items, filename, error):
    """items[n - 1] for a file name like "n.jpg" / "n.pdf" (numbered from 1)."""
    n = filename.split(".")[0]
    if not n.isdigit() or not 1 <= int(n) <= len(items):
        raise Oops(404, error)
    return items[int(n) - 1]


def my_message(body, price="", photos=()):
    return {"sender": "me", "body": body, "price": price, "created_at": now().isoformat(), "photos": list(photos)}


def thread_action(t, action, body, handler):
    if action == "reply":
        text = (body.get("body") or "").strip()
        if not text:
            raise Oops(400, "Message vide")
        (t["queued"] if t["hold"] else t["messages"]).append(my_message(text))
        return {"ok": True, "queued": t["hold"]}
    if action == "offers":
        price = float(str(body.get("price") or 0).replace(",", "."))
        if price <= 0:
            raise Oops(400, "Prix invalide")
        t["messages"].append(my_message(body.get("body") or "", price_text(price)))
        return {"ok": True}
    if action == "photos":
        fields = parse_multipart(handler.headers.get("Content-Type", ""), handler.raw_body)
        if "file" not in fields:
            raise Oops(400, "Fichier manquant")
        STATE["files"].append(fields["file"][1])
        url = "%s/files/%d.jpg" % (BASE_URL, len(STATE["files"]))
        t["messages"].append(my_message("Photo", photos=[url]))
        return {"ok": True, "queued": False}
    raise Oops(404, "Introuvable")


# ---------- watches, sales, listings ----------

def find_watch(wid):
    return find(STATE["watches"], lambda w: str(w["id"]) == wid, "Suivi introuvable")


def public_watch(w):
    return {k: v for k, v in w.items() if k != "items"}


def add_watch(body):
    url = body.get("url") or ""
    segments = [s for s in urlparse(url).path.split("/") if s]
    if "torratec" not in url.lower() or not segments:
        raise Oops(400, "URL de dressing Torratec invalide")
    login = segments[-1]
    w = {"id": max([x["id"] for x in STATE["watches"]] + [0]) + 1, "url": url, "login": login,
         "active": True, "every_hours": max(1, round(float(body.get("interval_min") or 60) / 60)),
         "online": None, "gone": None, "last_run_at": None,
         "items": [{"title": "Article de %s n°1" % login, "price": 15, "status": "online"},
                   {"title": "Article de %s n°2" % login, "price": 25, "status": "gone"}]}
    STATE["watches"].append(w)
    return {"ok": True, "watch": public_watch(w)}


def find_sale(sid):
    return find(STATE["sales"], lambda s: str(s["id"]) == sid, "Vente introuvable")


def to_pack():
    return [s for s in STATE["sales"] if not s["packed"]]


def sku_labels(body):
    prefix, count = str(body.get("prefix") or ""), body.get("count")
    if not re.fullmatch(r"[A-Za-z]{2,3}", prefix) or not isinstance(count, int) or not 1 <= count <= 999:
        raise Oops(400, "Préfixe (2-3 lettres) ou quantité (1-999) invalide")
    first = STATE["sku_last"].get(prefix, 0) + 1
    STATE["sku_last"][prefix] = first + count - 1
    codes = ["%s%d" % (prefix, n) for n in range(first, first + count)]
    lines = ["Etiquettes SKU %s - %s" % (codes[0], codes[-1])]
    if body.get("sheet"):
        lines.append("planche A4")
    lines += [" ".join(codes[i:i + 12]) for i in range(0, len(codes), 12)]
    STATE["sku_pdfs"].append(make_pdf(lines))
    return {"range": "%s – %s" % (codes[0], codes[-1]), "pdf": "/api/sku-labels/%d.pdf" % len(STATE["sku_pdfs"])}


SORTS = {"recent": ("created_at", True), "old": ("created_at", False), "priceup": ("price", False),
         "pricedown": ("price", True), "views": ("views", True), "favorites": ("favorites", True)}


def listings(q):
    show, where = q.get("show", "online").lower(), q.get("where", "any").lower()
    items = [a for a in STATE["articles"]
             if (show == "all" or a["sold"] == (show == "sold"))
             and (where not in ("onlbc", "notlbc") or a["on_lbc"] == (where == "onlbc"))]
    key, desc = SORTS.get(q.get("sort", "recent").lower(), SORTS["recent"])
    return {"items": sorted(items, key=lambda a: a[key], reverse=desc)}


# ---------- HTTP ----------

class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def do_GET(self):
        self.handle_any(self.command)

    do_POST = do_PUT = do_GET

    def send(self, status, data, ctype="application/json; charset=utf-8"):
        if not isinstance(data, bytes):
            data = json.dumps(data, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def json_body(self):
        try:
            return json.loads(self.raw_body or b"{}")
        except ValueError:
            raise Oops(400, "JSON invalide")

    def handle_any(self, method):
        url = urlparse(self.path)
        self.raw_body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = [unquote(p) for p in url.path.strip("/").split("/")]
        try:
            with LOCK:
                result = self.route(method, url.path, parts, query)
            if isinstance(result, tuple):  # (content type, bytes)
                self.send(200, result[1], result[0])
            else:
                self.send(200, result)
        except Oops as e:
            self.send(e.args[0], {"error": e.args[1]})
        except (KeyError, TypeError, ValueError, AttributeError):
            self.send(400, {"error": "Requête invalide"})

    def authorized(self):
        auth = self.headers.get("Authorization", "")
        return (auth.startswith("Bearer ") and auth[7:].strip() in STATE["tokens"]) \
            or self.headers.get("X-Key") == STATE["seller"]["key"]

    def route(self, method, path, parts, q):
        if (method, path) == ("POST", "/api/auth/login"):
            body, seller = self.json_body(), STATE["seller"]
            if (str(body.get("email") or "").strip().lower() == seller["email"].lower()
                    and body.get("password") == seller["password"]):
                token = secrets.token_hex(16)
                STATE["tokens"].add(token)
                return {"token": token}
            raise Oops(401, "E-mail ou mot de passe incorrect")
        if not self.authorized():
            raise Oops(401, "Authentification requise")
        fail = STATE["fail"].get(method + " " + path)
        if fail and fail["times"] > 0:
            fail["times"] -= 1
            raise Oops(fail["status"], fail["error"])
        jpg, pdf = "image/jpeg", "application/pdf"

        if parts[0] == "files" and len(parts) == 2 and method == "GET":
            return jpg, nth(STATE["files"], parts[1], "Fichier introuvable")
        if parts == ["photos"] and method == "POST":
            folder = unquote(self.headers.get("X-Label", "")).strip()  # may be URL-encoded
            if not folder or not self.raw_body:
                raise Oops(400, "Libellé ou photo manquant")
            files = STATE["photos"].setdefault(folder, [])
            files.append(("%03d.jpg" % (len(files) + 1), self.raw_body))
            return {"saved": "%s/%s" % (folder, files[-1][0])}
        if parts[0] != "api" or len(parts) < 2:
            raise Oops(404, "Introuvable")
        p = parts[1:]
        key = (method, p[0], len(p))

        if key == ("POST", "_fail", 1):
            b = self.json_body()
            STATE["fail"][b.get("method", "GET").upper() + " " + b["path"]] = {
                "status": b.get("status", 500), "error": b.get("error", "Erreur serveur"), "times": b.get("times", 1)}
            return {"ok": True}
        if key == ("GET", "_state", 1):
            return {"feedback": STATE["feedback"], "buffer": STATE["buffer"], "sku_last": STATE["sku_last"],
                    "photos": {f: [n for n, _ in files] for f, files in STATE["photos"].items()}}
        if key == ("GET", "dashboard", 1):
            return dashboard()
        if key == ("POST", "alerts", 3) and p[2] == "done":
            STATE["alerts"].remove(find(STATE["alerts"], lambda a: a["key"] == p[1], "Alerte introuvable"))
            return {"ok": True}
        if key == ("GET", "threads", 1):
            return list_threads(q)
        if p[0] == "accounts" and len(p) >= 4 and p[2] == "threads":
            t = find(STATE["threads"], lambda t: (t["account"], t["conversation_id"]) == (p[1], p[3]),
                     "Conversation introuvable")
            if method == "GET" and len(p) == 4:
                t["unread"] = False
                return {"account": t["account"], "conversation_id": t["conversation_id"],
                        "platform": t["platform"], "opposite_login": t["other_user"],
                        "title": t["item_title"], "messages": t["messages"], "queued": t["queued"]}
            if method == "POST" and len(p) == 5:
                body = {} if p[4] == "photos" else self.json_body()
                return thread_action(t, p[4], body, self)
        if key == ("GET", "workspace", 2) and p[1] == "status":
            return STATE["status"]
        if key == ("GET", "workspace", 2) and p[1] == "queue":
            return {"rows": STATE["queue"]}
        if key == ("POST", "workspace", 2) and p[1] == "feedback":
            b = self.json_body()
            if not str(b.get("text") or "").strip():
                raise Oops(400, "Texte vide")
            STATE["feedback"].append({"text": b["text"], "page": b.get("page", ""), "at": now().isoformat()})
            return {"ok": True}
        if key == ("GET", "calendar", 1):
            lo = parse_dt(q["from"]) if q.get("from") else None
            hi = parse_dt(q["to"]) if q.get("to") else None
            return {"events": [e for e in sorted(STATE["calendar"], key=lambda e: e["at"])
                               if (lo is None or lo <= parse_dt(e["at"])) and (hi is None or parse_dt(e["at"]) < hi)]}
        if p[0] in ("favorite-message", "automations") and len(p) == 1:
            name = p[0].replace("-", "_")
            if method == "GET":
                return STATE[name]
            if method == "PUT":
                b = self.json_body()
                if not isinstance(b, dict):
                    raise Oops(400, "Objet JSON attendu")
                STATE[name] = b
                return {"ok": True}
        if key == ("GET", "watches", 1):
            return {"watches": [public_watch(w) for w in STATE["watches"]]}
        if key == ("POST", "watches", 1):
            return add_watch(self.json_body())
        if key == ("GET", "watches", 2):
            w = find_watch(p[1])
            return {"watch": public_watch(w), "items": w["items"]}
        if key == ("POST", "watches", 3):
            w = find_watch(p[1])
            if p[2] == "toggle":
                w["active"] = not w["active"]
            elif p[2] == "run":
                w["last_run_at"] = now().isoformat()
                w["online"] = sum(1 for i in w["items"] if i["status"] == "online")
                w["gone"] = sum(1 for i in w["items"] if i["status"] == "gone")
            elif p[2] == "delete":
                STATE["watches"].remove(w)
                return {"ok": True}
            else:
                raise Oops(404, "Introuvable")
            return {"ok": True, "watch": public_watch(w)}
        if key == ("GET", "sales", 1):
            sales = to_pack() if q.get("colis") == "a-emballer" else STATE["sales"]
            return {"sales": sorted(sales, key=lambda s: parse_dt(s["sold_at"]), reverse=True)}
        if key == ("POST", "sales", 3) and p[2] == "packed":
            find_sale(p[1])["packed"] = True
            return {"ok": True}
        if key == ("GET", "sales", 3) and p[2] == "bordereau.pdf":
            sale = find_sale(p[1])
            if not sale["label"]:
                raise Oops(404, "Pas de bordereau pour cette vente")
            return pdf, label_pdf(sale)
        if key == ("GET", "labels", 2) and p[1] == "a-emballer.pdf":
            fmt = q.get("format", "10x15")
            sales = [s for s in to_pack() if s["label"]]
            if not sales:
                raise Oops(404, "Aucun colis à emballer")
            lines = ["Colis à emballer (format %s)" % fmt] + [
                "%s - %s - %s" % (s["sku"], s["title"], s["transaction_id"]) for s in sales]
            return pdf, make_pdf(lines) if fmt == "a4" else make_pdf(lines, 283, 425)
        if key == ("GET", "labels", 2) and p[1].endswith("-10x15.pdf"):
            tid = p[1].removesuffix("-10x15.pdf")
            return pdf, label_pdf(find(STATE["sales"], lambda s: s["transaction_id"] == tid and s["label"],
                                       "Bordereau introuvable"))
        if key == ("POST", "sku-labels", 1):
            return sku_labels(self.json_body())
        if key == ("GET", "sku-labels", 2):
            return pdf, nth(STATE["sku_pdfs"], p[1], "Planche introuvable")
        if key == ("GET", "listings", 1):
            return listings(q)
        if key == ("POST", "buffer-kavis", 1):
            folder = str(self.json_body().get("folder") or "")
            if not STATE["photos"].get(folder):
                raise Oops(404, "Aucune photo dans ce dossier")
            STATE["buffer"].append(folder)
            return {"ok": True}
        if key == ("GET", "thumbs", 2):
            files = STATE["photos"].get(p[1].removesuffix(".jpg"))
            if not files:
                raise Oops(404, "Miniature introuvable")
            return jpg, files[0][1]
        raise Oops(404, "Introuvable")


def main():
    global BASE_URL
    STATE.update(load_state())
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    port = server.server_address[1]
    BASE_URL = "http://127.0.0.1:%d" % port
    print("listening on 127.0.0.1:%d" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
