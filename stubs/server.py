"""Stand-in for the app's servers, for tests and the start.

One HTTP server on 127.0.0.1:80 answers every host the app names (stubs/hosts maps them here):
api.transitapp.example (city list, city zips, icons), api.updates.example (update check, app page),
api.stationinfo.example (station tips and pages), api.transit-app.example (posts, comments) and
api.dianping.example (deals). It dispatches by path only, since the hosts' paths don't collide.
Every answer is computed from stubs/data; what clients post is kept in memory while it runs.
Standard library only. Stops cleanly (exit 0) on SIGTERM and Ctrl-C.
"""
import io
import json
import math
import os
import re
import signal
import sqlite3
import tempfile
import threading
import zipfile
from datetime import datetime
from html import escape
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlencode, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data')
DATA_URL = 'http://api.transitapp.example/data/'
APK_URL = 'http://api.updates.example/android/apk/'


def load(name):
    with open(os.path.join(DATA, name), encoding='utf-8') as f:
        return json.load(f)


def read_file(*parts):
    path = os.path.join(DATA, *parts)
    if not os.path.isfile(path):
        return None
    with open(path, 'rb') as f:
        return f.read()


CITIES = {c['cid']: c for c in load('cities.json')}
TIPS = load('tips.json')
POSTS = load('posts.json')
DEALS = load('deals.json')
LOCK = threading.RLock()  # every request holds it: clients' posts change TIPS and POSTS
ZIPS = {}


class Answer(Exception):
    """Raised to answer at once, e.g. Answer(400, 'comment too long')."""
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


def now():
    return datetime.now().strftime('%Y-%m-%dT%H:%M:%S')


def html(title, *lines):
    body = ''.join('<p>%s</p>' % line for line in lines)
    page = '<html><head><meta charset="utf-8"><title>%s</title></head><body><h1>%s</h1>%s</body></html>' % (title, title, body)
    return 200, 'text/html; charset=utf-8', page.encode('utf-8')


def png(*parts):
    data = read_file(*parts)
    if data is None:
        raise Answer(404, 'no such picture')
    return 200, 'image/png', data


def page(items, query, path, keys, default_limit=5):
    """One page of items, with meta.next as a path without a leading slash (or None)."""
    offset, limit = int(query.get('offset', 0)), int(query.get('limit', default_limit))
    nxt = None
    if offset + limit < len(items):
        params = [(k, query[k]) for k in keys if k in query] + [('offset', offset + limit), ('limit', limit)]
        nxt = path + '?' + urlencode(params)
    return {'meta': {'next': nxt, 'total_count': len(items)}, 'objects': items[offset:offset + limit]}


def version(text):
    return tuple(int(p) for p in text.split('.'))


# ---- city data ----

def city_rows(cid, sql, params=()):
    """Runs a query on the city's SQL data in memory; None when the city has no data."""
    script = read_file('%d.sql' % cid)
    if script is None:
        return None
    con = sqlite3.connect(':memory:')
    con.executescript(script.decode('utf-8'))
    rows = con.execute(sql, params).fetchall()
    con.close()
    return rows


def build_db(cid, script):
    """<cid>.db built from <cid>.sql in a temp file, with the line logos and the map picture filled in."""
    city = CITIES[cid]
    fd, path = tempfile.mkstemp(suffix='.db')
    os.close(fd)
    try:
        con = sqlite3.connect(path)
        con.executescript(script.decode('utf-8'))
        for line_id, name in city['logos'].items():
            con.execute('UPDATE LineInfo SET Logo = ? WHERE ID = ?', (read_file('pics', name), line_id))
        con.execute('INSERT INTO MapPng (MapPic) VALUES (?)', (read_file('pics', city['map']),))
        con.commit()
        con.close()
        with open(path, 'rb') as f:
            return f.read()
    finally:
        os.remove(path)


def zipped(entries):
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, 'w', zipfile.ZIP_DEFLATED) as z:
        for name, data in entries:
            z.writestr(name, data)
    return buf.getvalue()


def city_zip(cid):
    if cid not in ZIPS:
        script = read_file('%d.sql' % cid)
        if script is None or cid not in CITIES:
            raise Answer(404, 'no data for city %d' % cid)
        stations = city_rows(cid, 'SELECT ID, NameZhs, NameEN FROM Station WHERE InConstruction = 0')
        picture = read_file('pics', 'station.png')
        stainfo = []
        for sid, name, name_en in stations:
            stainfo.append(('stainfo/sta_%s.htm' % sid, html(name, name_en, '<img src="sta_%s.png">' % sid)[2]))
            stainfo.append(('stainfo/sta_%s.png' % sid, picture))
        ZIPS[cid] = zipped([
            ('%d.db' % cid, build_db(cid, script)),
            ('%d_b.zip' % cid, zipped([('route_map_0.png', read_file('pics', CITIES[cid]['map']))])),
            ('%d_stainfo.zip' % cid, zipped(stainfo))])
    return 200, 'application/zip', ZIPS[cid]


def city_list(m, q, body):
    keys = ('name', 'namezht', 'nameen', 'currency', 'cardname', 'cardnameen', 'cardnamezht', 'metro', 'metroen',
            'metrozht', 'fare_adult', 'fare', 'fare_card', 'fare_stude', 'ver')
    return [dict(cid=cid, **{k: c[k] for k in keys}, url=DATA_URL, filename='%d.zip' % cid) for cid, c in CITIES.items()]


def update_info(m, q, body):
    city = CITIES.get(int(q['city']))
    if city is None:
        raise Answer(404, 'unknown city')
    if version(q['lav']) < version(city['appver']):
        return {'url': APK_URL, 'filename': 'rguidemetro.apk', 'ver': city['appver'],
                'comment': city['comment'], 'commentzht': city['commentzht'], 'commenten': city['commenten']}
    return {'url': DATA_URL, 'filename': '%d.zip' % city['cid'], 'ver': city['ver']}


def station_page(m, q, body):
    sid = q['staid']
    names = []
    for cid, city in CITIES.items():
        rows = city_rows(cid, 'SELECT NameZhs, NameEN FROM Station WHERE ID = ?', (sid,)) or []
        names += ['%s: %s (%s)' % (city['nameen'], zhs, en) for zhs, en in rows]
    return html('Station %s' % escape(sid), *(names or ['No station has this id.']))


# ---- station tips ----

def tip_list(m, q, body):
    found = [t for t in TIPS if str(t['cityid']) == q['cityid'] and str(t['stationid']) == q['stationid']]
    found.sort(key=lambda t: (t['liked'], t['post_time']), reverse=True)
    items = [{k: t[k] for k in ('id', 'content', 'username', 'liked', 'post_time')} for t in found]
    return page(items, q, 'api/raider/', ('format', 'cityid', 'stationid', 'order_by'))


def tip_like(m, q, body):
    for t in TIPS:
        if t['id'] == int(m.group(1)):
            t['liked'] += 1
            return 204, None, b''
    raise Answer(404, 'unknown tip')


def tip_add(m, q, body):
    content = body.get('content')
    if not isinstance(content, str) or not 0 < len(content) <= 200:
        raise Answer(400, 'content must hold 1 to 200 characters')
    tip = {'id': max([t['id'] for t in TIPS] + [0]) + 1, 'cityid': int(body['cityid']), 'stationid': int(body['stationid']),
           'content': content, 'username': body.get('username', ''), 'liked': 0, 'post_time': now()}
    TIPS.append(tip)
    return 201, tip


# ---- posts and comments ----

def find(kind, ident):
    return next((item for item in POSTS[kind] if item['id'] == ident), None)


def user_json(ruid):
    return {k: find('users', ruid)[k] for k in ('id', 'uid', 'name', 'icon')}


def post_detail(m, q, body):
    post = find('posts', int(m.group(1)))
    if post is None:
        raise Answer(404, 'unknown post')
    ruid = int(q.get('qryuser', 1))
    keys = ('id', 'city', 'title', 'content', 'post_time')
    return dict({k: post[k] for k in keys}, user=user_json(post['user']),
                comments=len([c for c in POSTS['comments'] if c['post'] == post['id']]),
                liked=len(post['liked_by']), unliked=len(post['steped_by']), is_collected=ruid in post['collected_by'],
                is_liked=ruid in post['liked_by'], is_steped=ruid in post['steped_by'])


def comment_json(c):
    return {'id': c['id'], 'comment': c['comment'], 'post_time': c['post_time'], 'post': '/api/v3/rlife/%d/' % c['post'],
            'user': user_json(c['user']), 'replyfor': c['replyfor'] and '/api/v3/comment/%d/' % c['replyfor']}


def comment_list(m, q, body):
    found = [c for c in POSTS['comments'] if c['post'] == int(q['post__id'])]
    found.sort(key=lambda c: (c['post_time'], c['id']), reverse=True)
    return page([comment_json(c) for c in found], q, 'api/v3/comment/', ('access_key', 'post__id'))


def uri_id(uri, prefix):
    """7 from "/api/v3/rlife/7/" with prefix "/api/v3/rlife/"."""
    if not isinstance(uri, str) or not uri.startswith(prefix):
        raise Answer(400, 'expected %s<id>/' % prefix)
    return int(uri[len(prefix):].strip('/'))


def comment_add(m, q, body):
    text = body.get('comment')
    if not isinstance(text, str) or not 0 < len(text) <= 200:
        raise Answer(400, 'comment must hold 1 to 200 characters')
    post = find('posts', uri_id(body.get('post'), '/api/v3/rlife/'))
    ruid = uri_id(body.get('user'), '/api/v3/user/name/')
    if post is None or find('users', ruid) is None:
        raise Answer(400, 'unknown post or user')
    reply = body.get('replyfor')
    comment = {'id': max(c['id'] for c in POSTS['comments'] + [{'id': 0}]) + 1, 'post': post['id'], 'user': ruid,
               'comment': text, 'post_time': now(), 'replyfor': reply and uri_id(reply, '/api/v3/comment/')}
    POSTS['comments'].append(comment)
    return 201, comment_json(comment)


def user_event(field, add):
    """good/bad/collect add the user to the post's list once, delcollect removes them."""
    def handle(m, q, body):
        post, ruid = find('posts', int(body['post_id'])), int(body['user_id'])
        if post is None or find('users', ruid) is None:
            raise Answer(400, 'unknown post or user')
        if (ruid in post[field]) == add:
            raise Answer(400, 'nothing to change')
        if add:
            post[field].append(ruid)
        else:
            post[field].remove(ruid)
        return 201, {'post_id': post['id'], 'user_id': ruid}
    return handle


# ---- deals ----

def distance(lat1, lng1, lat2, lng2):
    """Haversine distance in metres."""
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(a))


def deal_list(m, q, body):
    if 'latitude' not in q or 'longitude' not in q:
        raise Answer(400, 'latitude and longitude are needed')
    lat, lng, radius = float(q['latitude']), float(q['longitude']), float(q.get('radius', 1000))
    pageno, limit = int(q.get('page', 1)), int(q.get('limit', 20))
    found = []
    for d in DEALS:
        b = d['businesses'][0]
        dist = int(round(distance(lat, lng, b['latitude'], b['longitude'])))
        if dist <= radius:
            found.append(dict(d, distance=dist, image_url='http://api.dianping.example/img/deal_%s.png' % d['deal_id'],
                              deal_url='http://api.dianping.example/deal/%s/' % d['deal_id']))
    found.sort(key=lambda d: d['distance'])
    deals = found[(pageno - 1) * limit:pageno * limit]
    return {'status': 'OK', 'count': len(deals), 'total_count': len(found), 'deals': deals}


def deal_page(m, q, body):
    for d in DEALS:
        if d['deal_id'] == m.group(1):
            return html(d['title'], d['description'], '%.2f (was %.2f)' % (d['current_price'], d['list_price']),
                        d['businesses'][0]['name'])
    raise Answer(404, 'unknown deal')


ROUTES = [(method, re.compile(pattern + '$'), handler) for method, pattern, handler in [
    ('GET', r'/android/v3/updateinfo/', city_list),
    ('GET', r'/data/(\d+)\.zip', lambda m, q, b: city_zip(int(m.group(1)))),
    ('GET', r'/data/city_icon/(icon_(?:line_)?\d+_?\.png)', lambda m, q, b: png('city_icon', m.group(1))),
    ('GET', r'/android/updateinfo/', update_info),
    ('GET', r'/android/updateapk/', lambda m, q, b: {'url': APK_URL}),
    ('GET', r'/android/apk/', lambda m, q, b: html('RGuide Metro for Android', 'The newest app: rguidemetro.apk')),
    ('GET', r'/android/stationmap/', station_page),
    ('GET', r'/api/raider/', tip_list),
    ('PUT', r'/api/raider/(\d+)/', tip_like),
    ('POST', r'/api/raider/', tip_add),
    ('GET', r'/api/v3/rlife/(\d+)/', post_detail),
    ('GET', r'/api/v3/comment/', comment_list),
    ('POST', r'/api/v3/comment/', comment_add),
    ('POST', r'/api/v3/post/good/', user_event('liked_by', True)),
    ('POST', r'/api/v3/post/bad/', user_event('steped_by', True)),
    ('POST', r'/api/v3/collect/', user_event('collected_by', True)),
    ('POST', r'/api/v3/delcollect/', user_event('collected_by', False)),
    ('GET', r'/media/icon/(?:50|180)/(\w+)\.png', lambda m, q, b: png('user_icon', m.group(1) + '.png')),
    ('GET', r'/v1/deal/find_deals', deal_list),
    ('GET', r'/img/(deal_\w+\.png)', lambda m, q, b: png('img', m.group(1))),
    ('GET', r'/deal/(\w+)/', deal_page),
]]


class Handler(BaseHTTPRequestHandler):
    def dispatch(self):
        url = urlsplit(self.path)
        query = dict(parse_qsl(url.query))
        length = int(self.headers.get('Content-Length') or 0)
        raw = self.rfile.read(length) if length else b''
        try:
            for method, pattern, handler in ROUTES:
                m = pattern.match(url.path)
                if m and method == self.command:
                    body = json.loads(raw.decode('utf-8')) if method != 'GET' else {}
                    if not isinstance(body, dict):
                        raise Answer(400, 'expected a JSON object')
                    with LOCK:
                        answer = handler(m, query, body)
                    break
            else:
                raise Answer(404, 'nothing at %s %s' % (self.command, url.path))
        except Answer as e:
            answer = e.code, {'error': str(e)}
        except (KeyError, ValueError, TypeError) as e:
            answer = 400, {'error': 'bad request: %r' % e}
        except Exception as e:
            answer = 500, {'error': repr(e)}
        if not isinstance(answer, tuple):
            answer = 200, answer
        if len(answer) == 2:
            answer = answer[0], 'application/json', json.dumps(answer[1]).encode('ascii')
        code, ctype, data = answer
        self.send_response(code)
        if ctype:
            self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_DELETE = dispatch


def main():
    server = ThreadingHTTPServer(('127.0.0.1', 80), Handler)
    for sig in (signal.SIGTERM, signal.SIGINT):  # both stop it, even when started in the background
        signal.signal(sig, signal.default_int_handler)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == '__main__':
    main()
