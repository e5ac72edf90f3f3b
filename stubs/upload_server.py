#!/usr/bin/env python3
"""Stand-in for the research study's upload server, which cannot be had here.

It takes each upload that DataUploadCommandReceiver posts (a JSON body holding the encrypted data
file, its IV and the client public key) and keeps it as received, one file an upload, in the
folder given. It listens on loopback only. Its private key, whose public half the app encrypts
each upload to, is in upload_server_key.txt beside this file.

    python3 stubs/upload_server.py [port (8765)] [folder (target/uploads)]
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
FOLDER = sys.argv[2] if len(sys.argv) > 2 else os.path.join('target', 'uploads')


class Uploads(BaseHTTPRequestHandler):

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        try:
            upload = json.loads(body)
            if not all(isinstance(upload.get(field), str) for field in ('data', 'iv', 'key')):
                raise ValueError('data, iv and key are needed')
        except ValueError as error:
            self.send_response(400)
            self.end_headers()
            self.wfile.write(str(error).encode())
            return
        name = '%04d.json' % len(os.listdir(FOLDER))
        with open(os.path.join(FOLDER, name), 'wb') as kept:
            kept.write(body)
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.end_headers()
        self.wfile.write(json.dumps({'stored': name}).encode())


if __name__ == '__main__':
    os.makedirs(FOLDER, exist_ok=True)
    server = HTTPServer(('localhost', PORT), Uploads)
    print('Upload stand-in on port %d, keeping uploads in %s' % (PORT, FOLDER), flush=True)
    server.serve_forever()
