#!/usr/bin/env python3
"""Stand-in for the accessory, the wireless gun / input adapter that speaks Android Open Accessory.

Not the device: a program the test host hands to the app through UsbManager. It makes a
pseudo-terminal in raw mode; the host opens its slave as the accessory's file descriptor.
Usage: python3 accessory.py --manufacturer KENT_AOA20 --model GameAssistant --version 3
                            --serial 0123456789AB
(upgrade mode: --model GameAssistantUpgrade --version 2.0)

Output, one line each:
  accessory manufacturer=<m> model=<m> version=<v> serial=<s> pty=<slave path>
      at start, and again after each RESET (the device restarts on a new pty);
  what it received: ERASE, WRITE addr=<address> len=<n>, RESET flashed=<bytes held> bytes,
      ADBON, ADBOFF, CLOSE, DATA <hex bytes> (anything else);
  what it wrote: SENT <hex bytes>;
  the touch server's lines, passed on as they come.

From the app, a byte stream parsed by command and length:
  ERASE                              clears the flash (20 ms); answers 0x00
  WRITE<addrHi><addrLo><len><data>   keeps len bytes at the address (2 ms); answers 0x00
  RESET                              starts the flashed firmware: the device hangs up (the app's
                                     reads fail) and comes back on a new pty
  ADBON                              ADB mode: starts the touch-injection server
                                     (stubs/touch-server/touch_server.py) as the real accessory
                                     does over ADB, once
  ADBOFF                             leaves ADB mode; the touch server keeps running
  CLOSE                              the app closes its descriptor; answers 0x00, which ends the
                                     app's blocked read

To the app: input reports, one a line on standard input, as hex bytes, each sent once the app has
read the one before:
  01 <modifiers> 00 <six usage ids>  keyboard (USB HID boot keyboard report); F12 (usage 0x45)
                                     toggles the app's setting layer
  02 <buttons> <dx> <dy>             mouse (USB HID boot mouse report, dx and dy signed; bit 0 is
                                     the left button)
End of standard input ends the device and its touch server.
"""
import argparse
import fcntl
import os
import select
import signal
import subprocess
import sys
import termios
import time

# The flash takes this long (s) to erase, and to program one WRITE.
ERASE_TIME, PROGRAM_TIME = 0.02, 0.002
COMMANDS = (b'ERASE', b'WRITE', b'RESET', b'ADBON', b'ADBOFF', b'CLOSE')
TOUCH_SERVER = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'touch-server',
                            'touch_server.py')


def log(line):
    print(line, flush=True)


def open_pty(identity):
    """A pty in full raw mode, claimed as this session's terminal; announces its slave."""
    master, slave = os.openpty()
    iflag, oflag, cflag, lflag, ispeed, ospeed, cc = termios.tcgetattr(slave)
    iflag &= ~(termios.IGNBRK | termios.BRKINT | termios.PARMRK | termios.ISTRIP | termios.INLCR
               | termios.IGNCR | termios.ICRNL | termios.IXON | termios.IXOFF | termios.IXANY
               | termios.INPCK)
    oflag &= ~termios.OPOST
    cflag = (cflag & ~(termios.CSIZE | termios.PARENB)) | termios.CS8 | termios.CREAD | termios.CLOCAL
    lflag &= ~(termios.ECHO | termios.ECHONL | termios.ICANON | termios.ISIG | termios.IEXTEN)
    cc[termios.VMIN], cc[termios.VTIME] = 1, 0
    termios.tcsetattr(slave, termios.TCSANOW, [iflag, oflag, cflag, lflag, ispeed, ospeed, cc])
    fcntl.ioctl(slave, termios.TIOCSCTTY, 0)
    log('accessory %s pty=%s' % (identity, os.ttyname(slave)))
    return master, slave


def send(master, data):
    os.write(master, data)
    log('SENT ' + data.hex(' '))


def main():
    parser = argparse.ArgumentParser()
    for option in ('manufacturer', 'model', 'version', 'serial'):
        parser.add_argument('--' + option, required=True)
    args = parser.parse_args()
    identity = 'manufacturer=%s model=%s version=%s serial=%s' % (
        args.manufacturer, args.model, args.version, args.serial)
    signal.signal(signal.SIGHUP, signal.SIG_IGN)
    os.setsid()
    master, slave = open_pty(identity)
    flash, received, lines, reports, touch = bytearray(), b'', b'', [], None
    while True:
        inputs = [master, 0] + ([touch.stdout] if touch else [])
        ready = select.select(inputs, [], [], 0.01 if reports else None)[0]
        if 0 in ready:
            chunk = os.read(0, 4096)
            if not chunk:
                break
            *complete, lines = (lines + chunk).split(b'\n')
            reports += [bytes.fromhex(line.decode()) for line in complete if line.strip()]
        if touch and touch.stdout in ready:
            output = os.read(touch.stdout.fileno(), 4096)
            sys.stdout.buffer.write(output)
            sys.stdout.flush()
            if not output:
                touch.wait()
                touch = None
        # The app gets one report a read: the next waits until it has taken the one before.
        if reports and not select.select([slave], [], [], 0)[0]:
            send(master, reports.pop(0))
        if master not in ready:
            continue
        received += os.read(master, 4096)
        while received:
            if received.startswith(b'ERASE'):
                time.sleep(ERASE_TIME)
                flash.clear()
                log('ERASE')
                send(master, b'\x00')
                received = received[5:]
            elif received.startswith(b'WRITE') and len(received) >= 8 and len(received) >= 8 + received[7]:
                address, length = received[5] << 8 | received[6], received[7]
                flash.extend(bytes(max(0, address + length - len(flash))))
                flash[address:address + length] = received[8:8 + length]
                time.sleep(PROGRAM_TIME)
                log('WRITE addr=%d len=%d' % (address, length))
                send(master, b'\x00')
                received = received[8 + length:]
            elif received.startswith(b'RESET'):
                log('RESET flashed=%d bytes' % len(flash))
                received = b''
                os.close(master)
                os.close(slave)
                master, slave = open_pty(identity)
            elif received.startswith(b'ADBON'):
                log('ADBON')
                if touch is None:
                    touch = subprocess.Popen([sys.executable, TOUCH_SERVER], stdout=subprocess.PIPE,
                                             stderr=subprocess.STDOUT)
                received = received[5:]
            elif received.startswith(b'ADBOFF'):
                log('ADBOFF')
                received = received[6:]
            elif received.startswith(b'CLOSE'):
                log('CLOSE')
                send(master, b'\x00')
                received = received[5:]
            elif any(command.startswith(received[:len(command)]) for command in COMMANDS):
                break  # the rest of a command is still on its way
            else:
                starts = [received.find(command, 1) for command in COMMANDS]
                end = min([start for start in starts if start > 0] or [len(received)])
                log('DATA ' + received[:end].hex(' '))
                received = received[end:]
    if touch:
        touch.kill()
        touch.wait()


main()
