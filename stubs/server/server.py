# Stand-in for the app's server: issues, files, accounts, purchases and news from the JSON and sample files in data/.
import argparse, email.utils, hashlib, hmac, html, io, json, mimetypes, os, re, shutil, struct, tempfile, threading, time
import zipfile
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit
from xml.sax.saxutils import escape, quoteattr

STATE_FILES = ("users.json", "purchases.json", "push_tokens.json")
TOKEN_KEY = b"amreader stand-in token key"
TOKEN_LIFE = 3600
LOCK = threading.Lock()
DATA = STATE = None


def load(path):
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def state(name):
    return load(os.path.join(STATE, name))


def save_state(name, value):
    path = os.path.join(STATE, name)
    with open(path + ".tmp", "w", encoding="utf-8") as f:
        json.dump(value, f, indent=1)
    os.replace(path + ".tmp", path)


def files_path(rel):
    return os.path.join(DATA, "files", rel)


def md5(rel):
    with open(files_path(rel), "rb") as f:
        return hashlib.md5(f.read()).hexdigest()


def png_size(rel):
    with open(files_path(rel), "rb") as f:
        head = f.read(24)
    return struct.unpack(">II", head[16:24])


def issues():
    folder = os.path.join(DATA, "issues")
    found = [load(os.path.join(folder, n)) for n in os.listdir(folder) if n.endswith(".json")]
    return sorted(found, key=lambda i: i["published_date"])


def find_issue(issue_id):
    return next((i for i in issues() if i["id"] == issue_id), None)


def make_token(user_id, kind="access"):
    payload = "%s.%d" % (user_id, int(time.time()) + TOKEN_LIFE)
    return payload + "." + hmac.new(TOKEN_KEY, (kind + payload).encode(), hashlib.sha256).hexdigest()[:32]


def token_user(token):
    parts = (token or "").split(".")
    if len(parts) != 3 or not parts[1].isdigit() or int(parts[1]) < time.time():
        return None
    sig = hmac.new(TOKEN_KEY, ("access" + parts[0] + "." + parts[1]).encode(), hashlib.sha256).hexdigest()[:32]
    if not hmac.compare_digest(sig, parts[2]):
        return None
    return next((u for u in state("users.json")["users"] if u["id"] == parts[0]), None)


def first_story_order(issue, sec):
    """Stories are numbered across the whole issue, in section order, from 1."""
    before = issue["sections"][:issue["sections"].index(sec)]
    return 1 + sum(len(other["stories"]) for other in before)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def dispatch(self, method):
        url = urlsplit(self.path)
        self.query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        self.form = {}
        length = int(self.headers.get("Content-Length") or 0)
        if length:
            body = self.rfile.read(length).decode("utf-8", "replace")
            self.form = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        self.base = "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)
        for pattern, methods, func in ROUTES:
            m = re.fullmatch(pattern, unquote(url.path))
            if m:
                if method not in methods:
                    return self.send(405, {"error": "method not allowed"})
                return func(self, *m.groups())
        self.send(404, {"error": "not found"})

    def send(self, code, body, ctype="application/json; charset=utf-8"):
        if isinstance(body, (dict, list)):
            body = json.dumps(body, indent=1)
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def file_url(self, rel):
        return self.base + "/files/" + rel

    def user(self):
        auth = self.headers.get("Authorization") or self.form.get("Authorization") or ""
        return token_user(re.sub(r"^(OAuth|Bearer)\s+", "", auth.strip(), flags=re.I))

    # issues

    def issue_list(self, authorised, channel):
        user = None
        if authorised:
            user = self.user()
            if user is None:
                return self.send(404, {"error": "invalid token"})
        self.send(200, {"is_subcriber": bool(user and user.get("subscriber")),
                        "issues": [self.summary(i, channel) for i in issues()]})

    def summary(self, issue, channel):
        base = "issues/%s/" % issue["id"]
        out = {"id": issue["id"], "default_issue": issue["id"], "issue_name": issue["name"],
               "published_date": issue["published_date"], "is_special": issue["is_special"], "published": True,
               "detail": issue["detail"], "channel": channel, "cover_date": issue["cover_date"],
               "cover_image": {"portrait": self.file_url(base + "cover.png"),
                               "landscape": self.file_url(base + "cover_landscape.png"),
                               "thumbnail": self.file_url(base + "thumb.png")},
               "has_previews": bool(issue["product_id"]) and bool(issue["preview_pages"])}
        if issue["product_id"]:
            out["digital_pricing"] = {"product_id": issue["product_id"]}
        return out

    def issue_detail(self, issue_id, authorised):
        if authorised and self.user() is None:
            return self.send(404, {"error": "invalid token"})
        issue = find_issue(issue_id)
        if issue is None:
            return self.send(404, {"error": "no such issue"})
        out = self.summary(issue, "tablet")
        out["design_pack"] = {"id": "designpack", "url": self.file_url("designpack.zip")}
        out["data_package"] = {"zip_url": self.file_url("issues/%s/content.zip" % issue_id)}
        out["sections"] = [self.section(issue, s, n) for n, s in enumerate(issue["sections"], 1)]
        out["pdf_pages"] = out["mobile_pdf_pages"] = self.pages(issue)
        self.send(200, {"issue": out})

    def pages(self, issue):
        folder = "issues/%s/pdfs/" % issue["id"]
        numbers = sorted(int(m.group(1)) for m in (re.fullmatch(r"page_(\d+)\.pdf", n)
                                                   for n in os.listdir(files_path(folder))) if m)
        free = not issue["product_id"]
        return [{"file": self.file_url(folder + "page_%d.pdf" % n), "page_index": n - 1, "folio_number": str(n),
                 "checksum": md5(folder + "page_%d.pdf" % n),
                 "is_preview": "1" if free or n in issue["preview_pages"] else "0"} for n in numbers]

    def section(self, issue, sec, order):
        return {"id": sec["id"], "section_name": sec["name"], "default_issue_section": sec["id"],
                "landscape_view": "", "portrait_view": "", "title_color": sec["color"],
                "description": sec["description"], "default_landscape": "", "default_portrait": "",
                "type": "section", "parent": "", "order": order, "cover_video": "",
                "stories": [self.story(issue, sec, s, n) for n, s in enumerate(sec["stories"], first_story_order(issue, sec))],
                "ads": [self.ad(issue, a) for a in issue["ads"] if a["section"] == sec["id"]],
                "children_count": 0, "children": []}

    def image(self, issue, img, default):
        rel = "issues/%s/%s" % (issue["id"], img["file"])
        w, h = png_size(rel)
        return {"id": img["id"], "name": os.path.basename(rel), "caption": img["caption"], "image_url": self.file_url(rel),
                "portrait": h > w, "width": str(w), "height": str(h), "is_default": default}

    def story(self, issue, sec, st, order):
        images = [self.image(issue, img, n == 0) for n, img in enumerate(st["images"])]
        out = {"id": st["id"], "title": st["title"], "strap_line": st["intro"], "intro": st["intro"], "sub_title": "",
               "body": st["body"], "type": "story", "order": str(order), "pdf_page_index": str(st["page"] - 1),
               "color": sec["color"], "main_section_id": sec["id"],
               "thumbnail": images[0]["image_url"] if images else "", "folio_numbers": str(st["page"]),
               "author": [{"id": "%s-%d" % (st["id"], n), "name": a["name"], "email": a["email"], "is_default": n == 0}
                          for n, a in enumerate(st["authors"])],
               "image": images,
               "html_url": self.file_url("issues/%s/stories/%s/story.html" % (issue["id"], st["id"]))}
        if st.get("gallery"):
            # Each gallery photo comes in a portrait and a landscape rendition under its one id (here the same file):
            # the app shows the portrait set upright and the landscape set turned.
            out["related_objects"] = {"image": [], "video": [], "gallery": [[
                dict(self.image(issue, g, False), portrait=upright) for g in st["gallery"] for upright in (True, False)]]}
        return out

    def ad(self, issue, ad):
        rel = "issues/%s/%s" % (issue["id"], ad["file"])
        return {"id": ad["id"], "relative_remote_id": ad["story"], "relative_object_id": ad["section"],
                "position": ad["position"], "priority": ad["priority"], "page_number": str(ad["page"]),
                "file_url": self.file_url(rel), "checksum": md5(rel), "clickthrough_url": ad["clickthrough_url"]}

    def ads(self, issue_id):
        issue = find_issue(issue_id)
        if issue is None:
            return self.send(404, {"error": "no such issue"})
        self.send(200, {"issue": {"ads": [self.ad(issue, a) for a in issue["ads"]]}})

    def banners(self, kind):
        banners = load(os.path.join(DATA, "banners.json"))["banners"]
        self.send(200, {"banners": [{"index": b["index"], "file": self.file_url(b[kind]), "checksum": md5(b[kind]),
                                     "clickthrough_url": b["clickthrough_url"]} for b in banners]})

    def search(self):
        words = self.query.get("keyword", "").lower().split()
        found = []
        for issue in issues() if words else []:
            for sec in issue["sections"]:
                for st in sec["stories"]:
                    text = (st["title"] + " " + html.unescape(re.sub(r"<[^>]*>", " ", st["body"]))).lower()
                    if not all(w in text for w in words):
                        continue
                    item = {"issue_id": issue["id"], "issue_title": issue["name"], "issuesection_title": sec["name"],
                            "issuesection_color": sec["color"], "id": st["id"], "image_attributes": [],
                            "data_map": {"title": {"content": st["title"]}}}
                    if st["images"]:
                        item["image_attributes"] = ["small"]
                        url = "files/issues/%s/%s" % (issue["id"], st["images"][0]["file"])
                        item["data_map"]["image"] = {"content": {"small": {"url": url}}}
                    found.append(item)
        self.send(200, {"stories": found})

    # purchases

    def entitlements(self, device_id):
        user_id = self.form.get("UserID")
        ids = []
        for p in state("purchases.json")["purchases"]:
            if (p["udid"] == device_id or (user_id and p["user_id"] == user_id)) and p["issue_id"] not in ids:
                ids.append(p["issue_id"])
        self.send(200, {"entitlements": {"issues": ids}})

    def purchase(self):
        f = self.form
        issue = find_issue(f.get("IssueID", ""))
        if issue is None or not issue["product_id"]:
            return self.send(200, {"status": "failed", "message": "No paid issue with this id"})
        if f.get("ProductID") and f["ProductID"] != issue["product_id"]:
            return self.send(200, {"status": "failed", "message": "Product does not match the issue"})
        with LOCK:
            bought = state("purchases.json")
            bought["purchases"].append({"issue_id": issue["id"], "user_id": f.get("UserID", ""), "udid": f.get("UDID", ""),
                           "product_id": issue["product_id"], "billing_data": f.get("BillingData", ""),
                           "receipt_type": f.get("ReceiptType", ""), "store_type": f.get("StoreType", "")})
            save_state("purchases.json", bought)
        self.send(200, {"status": "success"})

    # accounts

    def token_answer(self, user, message):
        if user is None:
            return self.send(200, {"result": {"success": False, "message": message}})
        self.send(200, {"result": {"success": True, "message": "", "data": {
            "access_token": make_token(user["id"]), "refesh_token": make_token(user["id"], "refresh"),
            "expired_in": str(TOKEN_LIFE)}}})

    def login(self):
        name = self.form.get("username", "").strip().lower()
        user = next((u for u in state("users.json")["users"]
                     if name in (u["username"].lower(), u["email"].lower())), None)
        if user is None or user["password"] != self.form.get("password"):
            user = None
        self.token_answer(user, "Wrong username or password")

    def login_code(self):
        data = state("users.json")
        uid = data["login_codes"].get(self.form.get("code", ""))
        self.token_answer(next((u for u in data["users"] if u["id"] == uid), None), "Unknown login code")

    def user_info(self):
        user = self.user()
        if user is None:
            return self.send(404, {"error": "invalid token"})
        self.send(200, {"userId": user["id"], "userName": user["username"], "firstName": user["first_name"],
                        "lastName": user["last_name"], "email": user["email"]})

    def forgot_password(self):
        mail = self.form.get("email", "").strip().lower()
        if any(u["email"].lower() == mail for u in state("users.json")["users"]):
            return self.send(200, {"success": True, "message": "Reset instructions were sent to " + mail})
        self.send(200, {"success": False, "message": "No account uses this email address"})

    def change_password(self):
        f = self.form
        with LOCK:
            data = state("users.json")
            user = next((u for u in data["users"] if u["id"] == f.get("user_id")), None)
            if user is None:
                message = "Unknown user"
            elif user["password"] != f.get("old_password"):
                message = "The old password is wrong"
            elif not f.get("new_password"):
                message = "The new password is empty"
            elif f["new_password"] != f.get("new_password_confirm"):
                message = "The new passwords do not match"
            else:
                user["password"] = f["new_password"]
                save_state("users.json", data)
                return self.send(200, {"success": True, "message": "Password changed"})
        self.send(200, {"success": False, "message": message})

    # news, related apps, push

    def latest_news(self):
        host = self.base[len("http://"):]
        self.send(200, {"setting": {"rss_url": {"body": self.base + "/news/rss.xml"},
                                    "design_pack": {"body": host + "/files/designpack.zip"}}})

    def rss(self):
        news = load(os.path.join(DATA, "news.json"))
        out = ['<?xml version="1.0" encoding="UTF-8"?>', '<rss version="2.0"><channel>',
               "<title>%s</title><link>%s</link><description>%s</description><language>en</language>"
               % (escape(news["title"]), self.base, escape(news["title"]))]
        for item in news["items"]:
            date = email.utils.format_datetime(datetime.fromisoformat(item["date"]))
            out.append("<item><guid>%s</guid><title>%s</title><pubDate>%s</pubDate><description>%s</description>"
                       '<enclosure url=%s type="image/png" length="%d"/></item>'
                       % (escape(item["guid"]), escape(item["title"]), date, escape(item["description"]),
                          quoteattr(self.file_url(item["image"])), os.path.getsize(files_path(item["image"]))))
        out.append("</channel></rss>")
        self.send(200, "\n".join(out), "application/rss+xml; charset=utf-8")

    def related_apps(self):
        self.send(200, {"relatedapp": [{"app_name": a["app_name"], "app_description": a["app_description"],
                                        "googleplay_url": a["googleplay_url"], "default_icon_url": self.file_url(a["icon"])}
                                       for a in load(os.path.join(DATA, "related_apps.json"))["apps"]]})

    def push_register(self):
        f = self.form
        if not f.get("device_id") or not f.get("token"):
            return self.send(200, {"status": "failed", "message": "device_id and token are needed"})
        with LOCK:
            tokens = state("push_tokens.json")
            tokens["tokens"] = [t for t in tokens["tokens"] if t["device_id"] != f["device_id"]]
            tokens["tokens"].append({k: f.get(k, "") for k in ("device_id", "token", "push_type", "type", "app_id")})
            save_state("push_tokens.json", tokens)
        self.send(200, {"status": "success"})

    # files

    def files(self, rel):
        root = os.path.realpath(files_path(""))
        path = os.path.realpath(files_path(rel))
        if not path.startswith(root + os.sep):
            return self.send(404, {"error": "not found"})
        m = re.fullmatch(r"issues/(\w+)/stories/(\w+)/story\.html", rel)
        if m:
            return self.story_html(*m.groups())
        if os.path.isfile(path):
            with open(path, "rb") as f:
                return self.send(200, f.read(), mimetypes.guess_type(path)[0] or "application/octet-stream")
        if path.endswith(".zip") and os.path.isdir(path[:-4]):
            return self.send(200, zip_folder(path[:-4]), "application/zip")
        self.send(404, {"error": "not found"})

    def story_html(self, issue_id, story_id):
        issue = find_issue(issue_id)
        for sec in issue["sections"] if issue else []:
            for st in sec["stories"]:
                if st["id"] == story_id:
                    byline = ", ".join(a["name"] for a in st["authors"])
                    imgs = "".join('<img src="%s" alt=%s>' % (os.path.basename(i["file"]), quoteattr(i["caption"]))
                                   for i in st["images"])
                    page = ('<!DOCTYPE html>\n<html><head><meta charset="utf-8"><title>%s</title>'
                            "<style>body{font-family:serif;margin:1em}img{max-width:100%%}h1{color:%s}</style></head>\n"
                            '<body><p class="section">%s</p><h1>%s</h1><p class="intro">%s</p>'
                            '<p class="byline">%s</p>%s\n%s\n</body></html>\n'
                            % (html.escape(st["title"]), sec["color"], html.escape(sec["name"]), html.escape(st["title"]),
                               html.escape(st["intro"]), html.escape(byline), imgs, st["body"]))
                    return self.send(200, page, "text/html; charset=utf-8")
        self.send(404, {"error": "no such story"})


def zip_folder(folder):
    """The folder's files, each under its path; as many zip tools make them, folders get no entries of their own."""
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
        for dirpath, dirnames, filenames in os.walk(folder):
            dirnames.sort()
            for name in sorted(filenames):
                path = os.path.join(dirpath, name)
                z.write(path, os.path.relpath(path, folder).replace(os.sep, "/"))
    return buf.getvalue()


G, P, GP = ("GET",), ("POST",), ("GET", "POST")
ROUTES = [
    (r"/amm/v1/issues", G, lambda h: h.issue_list(False, "tablet")),
    (r"/amm/v2/mobile/issues", G, lambda h: h.issue_list(False, "mobile")),
    (r"/amm/v1/auth-issues", P, lambda h: h.issue_list(True, "tablet")),
    (r"/amm/v2/mobile/auth-issues", P, lambda h: h.issue_list(True, "mobile")),
    (r"/amm/v1/issues/(\w+)", G, lambda h, i: h.issue_detail(i, False)),
    (r"/amm/v1/auth-issues/(\w+)", G, lambda h, i: h.issue_detail(i, True)),
    (r"/amm/v1/ads/(\w+)", G, Handler.ads),
    (r"/amm/v1/storefront/banners/(mobile|tablet)", G, Handler.banners),
    (r"/amm/v1/entitlements/([^/]+)", GP, Handler.entitlements),
    (r"/ame/v1/purchase/record", P, Handler.purchase),
    (r"/oauth/login", P, Handler.login),
    (r"/oauth/token", P, Handler.login_code),
    (r"/oauth/user-info", GP, Handler.user_info),
    (r"/account/forgot-password", P, Handler.forgot_password),
    (r"/account/change-password", P, Handler.change_password),
    (r"/amm/v1/settings/latest-news", G, Handler.latest_news),
    (r"/news/rss\.xml", G, Handler.rss),
    (r"/amm/v1/related-apps", G, Handler.related_apps),
    (r"/push/register", P, Handler.push_register),
    (r"/amm/v1/search", G, Handler.search),
    (r"/files/(.+)", G, Handler.files),
    (r"/issue/(\w+)/([^/]+)", G, lambda h, i, name: h.files("issues/%s/%s" % (i, name))),
]


def main():
    global DATA, STATE
    ap = argparse.ArgumentParser(description="Stand-in for the app's server")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data"))
    ap.add_argument("--state", help="writable folder for users, purchases and push tokens (default: a new temp folder)")
    args = ap.parse_args()
    DATA = os.path.abspath(args.data)
    STATE = os.path.abspath(args.state or tempfile.mkdtemp(prefix="amreader-server-"))
    os.makedirs(STATE, exist_ok=True)
    for name in STATE_FILES:
        if not os.path.exists(os.path.join(STATE, name)):
            shutil.copy(os.path.join(DATA, name), os.path.join(STATE, name))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("Serving on http://127.0.0.1:%d (data %s, state %s)" % (args.port, DATA, STATE), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
