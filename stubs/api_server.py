#!/usr/bin/env python3
"""Stand-in for the Zenvalin REST API (https://www.zenvalin.com/api/app/v1/...) that
managers/NetworkManager.java calls, and for the Countly analytics server (/i, /o/sdk) that
AnalyticManager reports to. Python 3 standard library only; listens on 127.0.0.1 only.

    python3 stubs/api_server.py [port]      (default port 8765)

Readers, notes and logs live in memory for the life of the process. Articles and the app data
come from stubs/data/articles.json and stubs/data/info.json ("{base}" there becomes this server's
own http://host:port); the files the articles name are served from stubs/data/assets/.
A coupon redeem or a purchase verification never grants anything here: both are refused.
Errors answer a 4xx status with {"error": "text"}.
"""
import json
import os
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data')
PAGE_SIZE = 10

lock = threading.Lock()
readers = {}        # email -> reader dict (with password, token, confirm code)
notes = {}          # (app_id, reader_id) -> list of notes
logs = []           # log entries as received
next_id = [1]


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def public(reader):
    return {k: reader[k] for k in ('id', 'email', 'token', 'name', 'lastname', 'confirmed', 'newsletter')}


def session(email, token):
    reader = readers.get(email)
    if reader is None or not token or reader['token'] != token:
        raise ApiError(401, 'invalid reader credentials')
    return reader


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def base(self):
        host, port = self.server.server_address[:2]
        return 'http://%s:%d' % (host, port)

    def load(self, name):
        with open(os.path.join(DATA, name), encoding='utf-8') as f:
            return json.loads(f.read().replace('{base}', self.base()))

    def send(self, status, body, content_type='application/json'):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def body(self):
        if not self.raw:
            return {}
        try:
            answer = json.loads(self.raw)
        except ValueError:
            raise ApiError(400, 'body is not JSON')
        if not isinstance(answer, dict):
            raise ApiError(400, 'body is not a JSON object')
        return answer

    def handle_any(self):
        length = int(self.headers.get('Content-Length') or 0)
        self.raw = self.rfile.read(length) if length else b''
        url = urlsplit(self.path)
        query = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        parts = [unquote(p) for p in url.path.strip('/').split('/')]
        try:
            with lock:
                status, answer = self.route(self.command, parts, query)
        except ApiError as e:
            status, answer = e.status, {'error': str(e)}
        except ValueError:
            status, answer = 400, {'error': 'a parameter is not a number'}
        if isinstance(answer, tuple):
            self.send(status, *answer)
        else:
            self.send(status, answer)

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = do_HEAD = handle_any

    def route(self, method, p, query):
        if p[0] in ('i', 'o'):                                   # Countly: /i, /o/sdk
            return 200, {'result': 'Success'}
        if p[0] == 'assets' and len(p) == 2 and method in ('GET', 'HEAD'):
            path = os.path.join(DATA, 'assets', os.path.basename(p[1]))
            if not os.path.isfile(path):
                raise ApiError(404, 'no such asset')
            with open(path, 'rb') as f:
                return 200, (f.read(), 'application/octet-stream')
        if p[0] == 'articles' and len(p) == 2 and method == 'GET':    # an article's public url
            for record in self.load('articles.json')['records']:
                if str(record['id']) == p[1]:
                    return 200, (record['html'].encode('utf-8'), 'text/html; charset=utf-8')
            raise ApiError(404, 'no such article')
        if p[:3] != ['api', 'app', 'v1'] or len(p) < 4:
            raise ApiError(404, 'not found')
        kind, rest = p[3], p[4:]

        if kind == 'articles' and len(rest) == 1 and method == 'GET':
            records = self.load('articles.json')['records']
            category = int(query.get('category_id') or 0)
            if category:
                records = [r for r in records if any(c['id'] == category for c in r['categories'])]
            offset = int(query.get('offset') or 0)
            limit = int(query.get('limit') or PAGE_SIZE)
            return 200, {'records': records[offset:offset + limit], 'total': len(records)}
        if kind == 'info' and len(rest) == 2 and method == 'GET':
            return 200, self.load('info.json')
        if kind == 'logs' and len(rest) == 2 and method == 'POST':
            entry = self.body()
            entry.update(app_id=rest[0], user_id=rest[1])
            logs.append(entry)
            print('log: %s' % json.dumps(entry), flush=True)
            return 201, {}
        if kind == 'note' and len(rest) == 2 and method in ('GET', 'PUT'):
            body = self.body() if method == 'PUT' else query
            reader = session(body.get('reader_email'), body.get('reader_token'))
            if str(reader['id']) != rest[1]:
                raise ApiError(403, 'notes of another reader')
            if method == 'PUT':
                if not isinstance(body.get('notes'), list):
                    raise ApiError(422, 'notes must be a list')
                notes[(rest[0], rest[1])] = body['notes']
            return 200, {'notes': notes.get((rest[0], rest[1]), [])}
        if kind == 'purchases' and rest == ['coupon'] and method == 'POST':
            raise ApiError(422, 'this coupon is not valid')
        if kind == 'android' and len(rest) == 3 and rest[0] == 'verify_multi' and method == 'POST':
            raise ApiError(402, 'purchases could not be verified')
        if kind == 'readers' and rest[:1] == ['confirm'] and len(rest) == 2 and method == 'GET':
            for reader in readers.values():
                if reader['code'] == rest[1]:
                    reader['confirmed'] = True
                    return 200, public(reader)
            raise ApiError(404, 'unknown confirmation code')
        if kind == 'readers' and len(rest) >= 2:
            return self.readers(method, rest[1:])
        raise ApiError(404, 'not found')

    def readers(self, method, r):
        if r == ['signup'] and method == 'POST':
            body = self.body()
            email, password = (body.get('email') or '').strip().lower(), body.get('password') or ''
            if '@' not in email or len(password) < 6:
                raise ApiError(422, 'a valid email and a password of 6 characters or more are needed')
            if email in readers:
                raise ApiError(422, 'this email is already registered')
            reader = {'id': next_id[0], 'email': email, 'password': password, 'token': secrets.token_hex(16),
                      'name': body.get('name') or '', 'lastname': body.get('lastname') or '',
                      'confirmed': False, 'newsletter': bool(body.get('newsletter')),
                      'code': secrets.token_hex(8)}
            next_id[0] += 1
            readers[email] = reader
            self.mail_confirmation(reader)
            return 201, public(reader)
        if r == ['signin'] and method == 'POST':
            body = self.body()
            reader = readers.get((body.get('email') or '').strip().lower())
            if reader is None or reader['password'] != body.get('password'):
                raise ApiError(401, 'wrong email or password')
            reader['token'] = secrets.token_hex(16)
            return 200, public(reader)
        if r == ['passwords', 'new'] and method == 'PATCH':
            email = (self.body().get('email') or '').strip().lower()
            if email not in readers:
                raise ApiError(404, 'unknown email')
            print('mail to %s: a link to choose a new password' % email, flush=True)
            return 200, {}
        if len(r) == 3 and r[2] == 'resend_confirmation_email' and method == 'POST':
            self.mail_confirmation(session(r[0].lower(), r[1]))
            return 200, {}
        if len(r) == 2:
            reader = session(r[0].lower(), r[1])
            if method == 'GET':
                return 200, public(reader)
            if method == 'DELETE':
                del readers[reader['email']]
                return 200, {}
            if method == 'PUT':
                body = self.body()
                new_email = (body.get('new_email') or '').strip().lower()
                if new_email and new_email != reader['email']:
                    if '@' not in new_email or new_email in readers:
                        raise ApiError(422, 'this email cannot be used')
                    del readers[reader['email']]
                    reader['email'], reader['confirmed'] = new_email, False
                    readers[new_email] = reader
                if body.get('password'):
                    if len(body['password']) < 6:
                        raise ApiError(422, 'the password needs 6 characters or more')
                    reader['password'] = body['password']
                for key in ('name', 'lastname', 'newsletter'):
                    if key in body:
                        reader[key] = body[key]
                return 200, public(reader)
        raise ApiError(404, 'not found')

    def mail_confirmation(self, reader):
        print('mail to %s: confirm at %s/api/app/v1/readers/confirm/%s'
              % (reader['email'], self.base(), reader['code']), flush=True)


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('API stand-in on http://127.0.0.1:%d/' % port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
