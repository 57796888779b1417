#!/usr/bin/env python3
"""Stand-in for the touch-injection server, the program the accessory starts on the phone over ADB.

Not the real server: it injects nothing. It listens on 127.0.0.1:1801, takes any number of
connections, decodes each MotionSender frame and prints it as one line, e.g.
    action=0 downTime=123 pointers=[0:(100.0,200.0)]
(action as in MotionEvent: 0 down, 1 up, 2 move). At start it prints "listening on 127.0.0.1:1801".

A frame: one length byte (the whole frame), downTime as 8 big-endian bytes, action as 4 big-endian
bytes, then 9 bytes a pointer: its index, then x and y as little-endian floats.
Usage: python3 touch_server.py
"""
import socket
import struct
import threading


def serve(connection):
    with connection, connection.makefile('rb') as stream:
        while True:
            head = stream.read(1)
            body = stream.read(head[0] - 1) if head else b''
            if len(body) < 12 or len(body) != head[0] - 1:
                return
            down_time, action = struct.unpack('>qi', body[:12])
            pointers = ' '.join('%d:(%s,%s)' % struct.unpack('<Bff', body[i:i + 9])
                                for i in range(12, len(body), 9))
            print('action=%d downTime=%d pointers=[%s]' % (action, down_time, pointers), flush=True)


server = socket.socket()
server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
server.bind(('127.0.0.1', 1801))
server.listen()
print('listening on 127.0.0.1:1801', flush=True)
while True:
    threading.Thread(target=serve, args=(server.accept()[0],), daemon=True).start()
