#!/usr/bin/env python3
"""Stand-in for an Elasticsearch 8 server (used by NodeSaveElasticSearch / NodeReadElasticSearch
through es-hadoop). It answers the REST calls es-hadoop makes: root/version, node discovery,
index existence, create, mapping, bulk indexing, refresh, count, search shards, search with
scroll and clearing scrolls. Documents are kept in memory per index; mappings are built
dynamically from the documents and queries are evaluated over them.

Usage: python3 stubs/es-server.py [port]   (listens on 127.0.0.1, default port 9200)
"""
import base64, itertools, json, re, sys, threading, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs, unquote

VERSION = "8.13.2"
NODE_ID = "stubNode0000000000000A"
lock = threading.RLock()
indices = {}   # name -> {"docs": {id: source}, "props": mapping properties}
scrolls = {}   # scroll id -> [hits, position, size, index]
ids = itertools.count(1)
DATE = re.compile(r"^\d{4}-\d{2}-\d{2}([T ]\d{2}:\d{2}(:\d{2}(\.\d+)?)?(Z|[+-]\d{2}:?\d{2})?)?$")


class EsError(Exception):
    def __init__(self, status, kind, reason):
        super().__init__(reason)
        self.status, self.kind, self.reason = status, kind, reason


def field_mapping(value):
    if isinstance(value, bool):
        return {"type": "boolean"}
    if isinstance(value, int):
        return {"type": "long"}
    if isinstance(value, float):
        return {"type": "float"}
    if isinstance(value, dict):
        props = {}
        add_mapping(props, value)
        return {"properties": props}
    if isinstance(value, list):
        return next((field_mapping(v) for v in value if v is not None), None)
    if isinstance(value, str) and DATE.match(value):
        return {"type": "date"}
    if isinstance(value, str):
        return {"type": "text", "fields": {"keyword": {"type": "keyword", "ignore_above": 256}}}
    return None


def add_mapping(props, source):
    """Dynamic mapping: a field keeps the type of its first non-null value."""
    for name, value in source.items():
        m = field_mapping(value)
        if m is None:
            continue
        if name not in props:
            props[name] = m
        elif "properties" in m and "properties" in props[name]:
            add_mapping(props[name]["properties"], value if isinstance(value, dict) else {})


def get_index(name, create=False):
    if name not in indices:
        if not create:
            raise EsError(404, "index_not_found_exception", "no such index [%s]" % name)
        indices[name] = {"docs": {}, "props": {}}
    return indices[name]


def resolve(expr):
    """Index names, comma lists, wildcards and _all."""
    names = []
    for part in expr.split(","):
        if part in ("_all", "*"):
            names += sorted(indices)
        elif "*" in part:
            rx = re.compile("^" + re.escape(part).replace("\\*", ".*") + "$")
            names += sorted(n for n in indices if rx.match(n))
        else:
            get_index(part)
            names.append(part)
    return names


def values(source, field):
    """All values of a (dotted) field; 'x.keyword' reads the keyword sub-field of text x."""
    if field.endswith(".keyword"):
        field = field[:-8]
    cur = [source]
    for part in field.split("."):
        nxt = []
        for c in cur:
            if isinstance(c, dict) and part in c:
                v = c[part]
                nxt += v if isinstance(v, list) else [v]
            elif isinstance(c, list):
                nxt += [x[part] for x in c if isinstance(x, dict) and part in x]
        cur = nxt
    return [v for v in cur if v is not None]


def tokens(text):
    return re.findall(r"\w+", str(text).lower())


def is_text(props, field):
    m = {"properties": props}
    for part in field.split("."):
        m = (m.get("properties") or {}).get(part) or (m.get("fields") or {}).get(part) or {}
    return m.get("type") == "text"


def equal(a, b):
    if isinstance(a, bool) or isinstance(b, bool):
        return str(a).lower() == str(b).lower()
    try:
        return float(a) == float(b)
    except (TypeError, ValueError):
        return str(a) == str(b)


def compare(a, b):
    try:
        a, b = float(a), float(b)
    except (TypeError, ValueError):
        a, b = str(a), str(b)
    return (a > b) - (a < b)


def one(q):
    (kind, body), = q.items()
    return kind, body


def field_body(body):
    field = next(k for k in body if k not in ("boost", "_name"))
    return field, body[field]


def matches(q, doc_id, src, props):
    kind, body = one(q)
    if kind == "match_all":
        return True
    if kind == "match_none":
        return False
    if kind == "bool":
        lst = lambda k: body.get(k) if isinstance(body.get(k), list) else ([body[k]] if k in body else [])
        if not all(matches(c, doc_id, src, props) for c in lst("must") + lst("filter")):
            return False
        if any(matches(c, doc_id, src, props) for c in lst("must_not")):
            return False
        should = lst("should")
        need = body.get("minimum_should_match", 0 if lst("must") + lst("filter") else 1)
        return not should or sum(matches(c, doc_id, src, props) for c in should) >= int(need)
    if kind == "constant_score":
        return matches(body["filter"], doc_id, src, props)
    if kind == "ids":
        return doc_id in body["values"]
    if kind == "exists":
        return bool(values(src, body["field"]))
    if kind in ("term", "terms"):
        field, wanted = field_body(body)
        if isinstance(wanted, dict):
            wanted = wanted["value"]
        wanted = wanted if isinstance(wanted, list) else [wanted]
        vals = values(src, field)
        if is_text(props, field):
            vals = [t for v in vals for t in tokens(v)]
        return any(equal(v, w) for v in vals for w in wanted)
    if kind in ("match", "match_phrase"):
        field, wanted = field_body(body)
        if isinstance(wanted, dict):
            wanted = wanted["query"]
        vals = values(src, field)
        if not is_text(props, field):
            return any(equal(v, wanted) for v in vals)
        want = tokens(wanted)
        for v in vals:
            have = tokens(v)
            if kind == "match" and set(want) & set(have):
                return True
            if kind == "match_phrase" and any(have[i:i + len(want)] == want for i in range(len(have) - len(want) + 1)):
                return True
        return False
    if kind == "range":
        field, cond = field_body(body)
        ops = {"gt": lambda c: c > 0, "gte": lambda c: c >= 0, "lt": lambda c: c < 0, "lte": lambda c: c <= 0}
        return any(all(ops[op](compare(v, b)) for op, b in cond.items() if op in ops) for v in values(src, field))
    if kind in ("prefix", "wildcard"):
        field, wanted = field_body(body)
        if isinstance(wanted, dict):
            wanted = wanted["value"]
        pat = re.escape(wanted) + ".*" if kind == "prefix" else re.escape(wanted).replace("\\*", ".*").replace("\\?", ".")
        return any(re.fullmatch(pat, str(v)) for v in values(src, field))
    raise EsError(400, "parsing_exception", "unknown query [%s]" % kind)


def project(src, spec):
    if spec is None or spec is True:
        return src
    if spec is False:
        return None
    if isinstance(spec, str):
        spec = spec.split(",")
    includes = spec if isinstance(spec, list) else spec.get("includes", spec.get("include", []))
    excludes = [] if isinstance(spec, list) else spec.get("excludes", spec.get("exclude", []))
    if not includes and not excludes:
        return src

    def keep(path, value):
        ok = not includes or any(path == i or path.startswith(i + ".") or i.startswith(path + ".") or
                                 re.fullmatch(re.escape(i).replace("\\*", ".*"), path) for i in includes)
        return ok and not any(path == e or path.startswith(e + ".") for e in excludes)

    def walk(obj, prefix):
        out = {}
        for k, v in obj.items():
            path = prefix + k
            if not keep(path, v):
                continue
            out[k] = walk(v, path + ".") if isinstance(v, dict) else v
        return out
    return walk(src, "")


def search(index_expr, body, params):
    names = resolve(index_expr or "_all")
    query = body.get("query", {"match_all": {}})
    if "q" in params:
        f, _, v = params["q"].partition(":")
        query = {"match": {f: v}} if v else {"match_all": {}}
    hits = []
    sl = body.get("slice")
    for name in names:
        idx = indices[name]
        for n, (doc_id, src) in enumerate(idx["docs"].items()):
            if sl and n % int(sl["max"]) != int(sl["id"]):
                continue
            if matches(query, doc_id, src, idx["props"]):
                hit = {"_index": name, "_id": doc_id, "_score": 1.0}
                s = project(src, params.get("_source", body.get("_source")))
                if s is not None:
                    hit["_source"] = s
                hits.append(hit)
    for key in reversed(body.get("sort", []) if isinstance(body.get("sort"), list) else []):
        field, order = (key, "asc") if isinstance(key, str) else next(iter(key.items()))
        order = order.get("order", "asc") if isinstance(order, dict) else order
        if field in ("_doc", "_score"):
            continue
        hits.sort(key=lambda h: (lambda v: (v is None, v))(min(values(indices[h["_index"]]["docs"][h["_id"]], field), default=None)),
                  reverse=order == "desc")
    return hits


def page(hits, start, size, scroll_id=None):
    out = {"took": 1, "timed_out": False,
           "_shards": {"total": 1, "successful": 1, "skipped": 0, "failed": 0},
           "hits": {"total": {"value": len(hits), "relation": "eq"}, "max_score": 1.0 if hits else None,
                    "hits": hits[start:start + size]}}
    if scroll_id:
        out = {"_scroll_id": scroll_id, **out}
    return out


def bulk(default_index, text, params):
    lines = [l for l in text.split("\n") if l.strip()]
    items, errors, touched = [], False, set()
    i = 0
    while i < len(lines):
        action, meta = one(json.loads(lines[i]))
        i += 1
        name = meta.get("_index", default_index)
        doc_id = meta.get("_id")
        idx = get_index(name, create=True)
        touched.add(name)
        item = {"_index": name, "_id": doc_id, "_version": 1, "_shards": {"total": 1, "successful": 1, "failed": 0}}
        if action == "delete":
            found = idx["docs"].pop(doc_id, None) is not None
            item.update(result="deleted" if found else "not_found", status=200 if found else 404)
        else:
            src = json.loads(lines[i])
            i += 1
            if action == "update":
                if doc_id in idx["docs"]:
                    merged = dict(idx["docs"][doc_id])
                    merged.update(src.get("doc", {}))
                    idx["docs"][doc_id] = merged
                    item.update(result="updated", status=200)
                elif src.get("doc_as_upsert") or "upsert" in src:
                    idx["docs"][doc_id] = src.get("upsert", src.get("doc"))
                    item.update(result="created", status=201)
                else:
                    item.update(status=404, error={"type": "document_missing_exception", "reason": "[%s]: document missing" % doc_id})
                    errors = True
            elif action == "create" and doc_id in idx["docs"]:
                item.update(status=409, error={"type": "version_conflict_engine_exception", "reason": "[%s]: document already exists" % doc_id})
                errors = True
            else:
                if doc_id is None:
                    doc_id = item["_id"] = base64.urlsafe_b64encode(uuid.uuid4().bytes)[:20].decode()
                item.update(result="updated" if doc_id in idx["docs"] else "created",
                            status=200 if doc_id in idx["docs"] else 201)
                idx["docs"][doc_id] = src
            if "error" not in item:
                add_mapping(idx["props"], idx["docs"][doc_id])
        items.append({action: item})
    return {"took": 1, "errors": errors, "items": items}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("es-stub: %s\n" % (fmt % args))

    def reply(self, status, obj=None):
        data = b"" if obj is None else json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("X-elastic-product", "Elasticsearch")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def handle_any(self):
        url = urlsplit(self.path)
        params = {k: v[-1] for k, v in parse_qs(url.query).items()}
        parts = [unquote(p) for p in url.path.split("/") if p]
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length).decode() if length else ""
        try:
            with lock:
                status, obj = self.route(self.command, parts, params, raw)
        except EsError as e:
            status, obj = e.status, {"error": {"type": e.kind, "reason": e.reason,
                                               "root_cause": [{"type": e.kind, "reason": e.reason}]}, "status": e.status}
        except Exception as e:  # malformed request
            status, obj = 400, {"error": {"type": "illegal_argument_exception", "reason": repr(e)}, "status": 400}
        self.reply(status, obj)

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = handle_any

    def route(self, method, parts, params, raw):
        port = self.server.server_address[1]
        body = json.loads(raw) if raw.strip() and not parts[-1:] == ["_bulk"] else {}
        if not parts:
            return 200, {"name": "stub-node", "cluster_name": "elasticsearch", "cluster_uuid": "stubClusterUuid0000000A",
                         "version": {"number": VERSION, "build_flavor": "default", "build_type": "tar",
                                     "build_snapshot": False, "lucene_version": "9.10.0",
                                     "minimum_wire_compatibility_version": "7.17.0",
                                     "minimum_index_compatibility_version": "7.0.0"},
                         "tagline": "You Know, for Search"}
        node = {"name": "stub-node", "transport_address": "127.0.0.1:9300", "host": "127.0.0.1", "ip": "127.0.0.1",
                "version": VERSION, "roles": ["data", "ingest", "master"],
                "http": {"bound_address": ["127.0.0.1:%d" % port], "publish_address": "127.0.0.1:%d" % port}}
        if parts[0] == "_nodes":
            return 200, {"_nodes": {"total": 1, "successful": 1, "failed": 0}, "cluster_name": "elasticsearch",
                         "nodes": {NODE_ID: node}}
        if parts[0] == "_cluster" and parts[1:2] == ["health"]:
            return 200, {"cluster_name": "elasticsearch", "status": "green", "timed_out": False,
                         "number_of_nodes": 1, "number_of_data_nodes": 1}
        if parts[:2] == ["_search", "scroll"]:
            sid = params.get("scroll_id") or body.get("scroll_id")
            if method == "DELETE":
                wanted = sid if isinstance(sid, list) else ([sid] if sid else list(scrolls))
                n = sum(scrolls.pop(s, None) is not None for s in wanted)
                return 200, {"succeeded": True, "num_freed": n}
            if sid not in scrolls:
                raise EsError(404, "search_context_missing_exception", "No search context found for id [%s]" % sid)
            st = scrolls[sid]
            st[1] += st[2]
            return 200, page(st[0], st[1], st[2], sid)
        if parts[0] == "_bulk":
            return 200, bulk(None, raw, params)
        if parts[0] in ("_search", "_count"):
            parts = ["_all"] + parts
        name, rest = parts[0], parts[1:]
        if not rest:
            if method == "HEAD" or method == "GET":
                names = resolve(name)
                return 200, None if method == "HEAD" else {n: {"mappings": {"properties": indices[n]["props"]}} for n in names}
            if method == "PUT":
                if name in indices:
                    raise EsError(400, "resource_already_exists_exception", "index [%s] already exists" % name)
                get_index(name, create=True)["props"].update(body.get("mappings", {}).get("properties", {}))
                return 200, {"acknowledged": True, "shards_acknowledged": True, "index": name}
            if method == "DELETE":
                for n in resolve(name):
                    del indices[n]
                return 200, {"acknowledged": True}
        op = rest[0]
        if op in ("_alias", "_aliases"):
            resolve(name)
            missing = ",".join(rest[1:]) or "*"
            return 404 if len(rest) > 1 else 200, ({"error": "alias [%s] missing" % missing, "status": 404}
                                                   if len(rest) > 1 else {n: {"aliases": {}} for n in resolve(name)})
        if op == "_mapping":
            if method == "PUT":
                get_index(name, create=False)["props"].update(body.get("properties", {}))
                return 200, {"acknowledged": True}
            return 200, {n: {"mappings": {"properties": indices[n]["props"]}} for n in resolve(name)}
        if op == "_settings":
            return 200, {n: {"settings": {"index": {"number_of_shards": "1", "number_of_replicas": "0"}}} for n in resolve(name)}
        if op in ("_refresh", "_flush"):
            resolve(name)
            return 200, {"_shards": {"total": 1, "successful": 1, "failed": 0}}
        if op == "_bulk":
            return 200, bulk(name, raw, params)
        if op == "_count":
            return 200, {"count": len(search(name, body, params)), "_shards": {"total": 1, "successful": 1, "failed": 0}}
        if op == "_search_shards":
            names = resolve(name)
            return 200, {"nodes": {NODE_ID: node}, "indices": {n: {} for n in names},
                         "shards": [[{"state": "STARTED", "primary": True, "node": NODE_ID, "relocating_node": None,
                                      "shard": 0, "index": n}] for n in names]}
        if op == "_search":
            hits = search(name, body, params)
            size = int(params.get("size", body.get("size", 10)))
            start = int(params.get("from", body.get("from", 0)))
            sid = None
            if "scroll" in params:
                sid = base64.urlsafe_b64encode(("scroll%d" % next(ids)).encode()).decode()
                scrolls[sid] = [hits, start, size, name]
            return 200, page(hits, start, size, sid)
        if op in ("_doc", "_create") and len(rest) == 2:
            idx = get_index(name, create=method != "GET")
            if method == "GET" or method == "HEAD":
                src = idx["docs"].get(rest[1])
                return (200 if src is not None else 404), {"_index": name, "_id": rest[1], "found": src is not None,
                                                           **({"_source": src} if src is not None else {})}
            if method == "DELETE":
                found = idx["docs"].pop(rest[1], None) is not None
                return (200 if found else 404), {"_index": name, "_id": rest[1], "result": "deleted" if found else "not_found"}
            created = rest[1] not in idx["docs"]
            idx["docs"][rest[1]] = body
            add_mapping(idx["props"], body)
            return (201 if created else 200), {"_index": name, "_id": rest[1], "result": "created" if created else "updated"}
        raise EsError(400, "illegal_argument_exception", "stand-in has no endpoint [%s %s]" % (method, self.path))


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 9200
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    print("es-stub listening on 127.0.0.1:%d" % port, flush=True)
    server.serve_forever()
