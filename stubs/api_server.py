#!/usr/bin/env python3
"""Stand-in for the company's API server, for tests and for trying the app on this machine.

It holds in memory just what the app's requests (src/main/java/pl/lorriro/plant/com/Request*.java)
need: sign-in tokens, the file queue of each app instance; uploaded files and sent logs go to
STORE_DIR. Accounts come from users.json beside this file.

    python3 stubs/api_server.py PORT STORE_DIR

It listens on 127.0.0.1 and prints one line per request. Answers are {"data": {...}} with status
200, or {"error": {"code": "<code>", "message": "<text>"}} with the code as the status.
"""
import json
import os
import re
import secrets
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

NOT_AUTHORIZED = 403
AUTH_TOKEN_NOT_SEND = 409
INVALID_PARAMS = 423

USERS = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'users.json'), encoding='utf-8'))
STORE = sys.argv[2] if len(sys.argv) > 2 else '.'
tokens = {}   # token -> account
queue = {}    # id -> {id, remoteFilepath, status, appInstanceId, errorMessage}
lock = threading.Lock()


class ApiError(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code
        self.message = message


def parse_multipart(body, content_type):
    boundary = content_type.split('boundary=', 1)[1].strip('"').encode()
    fields, files = {}, {}
    for part in body.split(b'--' + boundary):
        head, sep, value = part.partition(b'\r\n\r\n')
        if not sep:
            continue
        if value.endswith(b'\r\n'):
            value = value[:-2]
        head = head.decode('utf-8', 'replace')
        name = re.search(r'\bname="([^"]*)"', head)
        filename = re.search(r'filename="([^"]*)"', head)
        if not name:
            continue
        if filename:
            files[name.group(1)] = (filename.group(1), value)
        else:
            fields[name.group(1)] = value.decode('utf-8')
    return fields, files


def save_file(filename, content):
    name = uuid.uuid4().hex[:8] + '_' + os.path.basename(filename or 'file')
    with open(os.path.join(STORE, name), 'wb') as out:
        out.write(content)
    return name


def entry_item(entry):
    return {key: entry[key] for key in ('id', 'remoteFilepath', 'status', 'errorMessage')}


def find_entry(fields):
    entry = queue.get(str(fields.get('id', '')))
    if entry is None:
        raise ApiError(INVALID_PARAMS, 'Nieznany wpis kolejki')
    return entry


def sign_in(handler, fields, files):
    for user in USERS:
        if user['login'] == fields.get('login') and user['password'] == fields.get('password'):
            token = secrets.token_hex(16)
            tokens[token] = user
            account = {key: user[key] for key in ('id', 'name', 'surname', 'login')}
            return {'user': dict(account, token=token)}
    raise ApiError(NOT_AUTHORIZED, 'Nieprawidłowy login lub hasło')


def ping(handler, fields, files):
    return {'time': time.strftime('%Y-%m-%d %H:%M:%S')}


def log_create(handler, fields, files):
    errors = fields.get('errors') or []
    if not isinstance(errors, list):
        errors = [errors]
    with open(os.path.join(STORE, 'logs.txt'), 'a', encoding='utf-8') as out:
        for error in errors:
            out.write(str(error) + '\n')
    return {'count': len(errors)}


def image_upload(handler, fields, files):
    if not files:
        raise ApiError(INVALID_PARAMS, 'Brak pliku')
    items = []
    for filename, content in files.values():
        name = save_file(filename, content)
        url = 'http://%s/files/%s' % (handler.headers.get('Host'), name)
        items.append({'id': uuid.uuid4().hex, 'type': 'image', 'filename': name, 'url': url,
                      'urlThumb': url, 'filequeueId': ''})
    return {'items': items}


def queue_create(handler, fields, files):
    path = fields.get('remoteFilepath')
    if not path:
        raise ApiError(INVALID_PARAMS, 'Brak ścieżki pliku')
    entry = {'id': uuid.uuid4().hex, 'remoteFilepath': path, 'status': 'pending',
             'appInstanceId': fields.get('appInstanceId'), 'errorMessage': ''}
    queue[entry['id']] = entry
    return {'items': [{'id': entry['id'], 'type': 'filequeue', 'filename': os.path.basename(path),
                       'url': '', 'urlThumb': '', 'filequeueId': entry['id']}]}


def queue_list(handler, fields, files):
    return {'items': [entry_item(entry) for entry in queue.values()
                      if entry['appInstanceId'] == fields.get('appInstanceId')
                      and entry['status'] == fields.get('status')]}


def queue_upload(handler, fields, files):
    entry = find_entry(fields)
    if 'file1' not in files:
        raise ApiError(INVALID_PARAMS, 'Brak pliku')
    save_file(*files['file1'])
    entry['status'] = 'done'
    return {'items': [entry_item(entry)]}


def queue_update(handler, fields, files):
    entry = find_entry(fields)
    entry['status'] = fields.get('status', '')
    entry['errorMessage'] = fields.get('errorMessage', '')
    return {'items': [entry_item(entry)]}


ROUTES = {
    '/apiemployee/sign/in/': sign_in,
    '/apicommon/ping/': ping,
    '/apiemployee/log/create/': log_create,
    '/apicommon/image/upload/': image_upload,
    '/apiemployee/filequeue/create/': queue_create,
    '/apiemployee/filequeue/list/': queue_list,
    '/apiemployee/filequeue/upload/': queue_upload,
    '/apiemployee/filequeue/update/': queue_update,
}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body, content_type='application/json; charset=utf-8'):
        if isinstance(body, dict):
            body = json.dumps(body).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        name = os.path.basename(self.path)
        path = os.path.join(STORE, name)
        if self.path.startswith('/files/') and os.path.isfile(path):
            with open(path, 'rb') as file:
                self.answer(200, file.read(), 'application/octet-stream')
        else:
            self.answer(404, {'error': {'code': '404', 'message': 'Nie ma takiego pliku'}})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        content_type = self.headers.get('Content-Type', '')
        try:
            route = ROUTES.get(self.path)
            if route is None:
                raise ApiError(404, 'Nie ma takiej ścieżki')
            if 'multipart/form-data' in content_type:
                fields, files = parse_multipart(body, content_type)
            else:
                fields, files = json.loads(body or b'{}'), {}
            with lock:
                if route is not sign_in:
                    token = self.headers.get('Authorization', '')
                    if not token:
                        raise ApiError(AUTH_TOKEN_NOT_SEND, 'Brak tokenu sesji')
                    if token not in tokens:
                        raise ApiError(NOT_AUTHORIZED, 'Nieznany token sesji')
                data = route(self, fields, files)
            self.answer(200, {'data': data})
        except ApiError as error:
            self.answer(error.code, {'error': {'code': str(error.code), 'message': error.message}})

    def log_request(self, code='-', size='-'):
        print('%s %s %s' % (self.command, self.path, code), flush=True)


if __name__ == '__main__':
    os.makedirs(STORE, exist_ok=True)
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler)
    print('API stand-in on http://127.0.0.1:%d, files in %s' % (server.server_port, STORE), flush=True)
    server.serve_forever()
