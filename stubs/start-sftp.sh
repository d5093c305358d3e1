#!/usr/bin/env bash
# The SFTP host of NodeSftp: Debian's openssh-server on 127.0.0.1:${SFTP_PORT:-2222}, its own
# sshd (config, host key and pid under /etc/fire-sftp), local user "firesftp" (home
# /home/firesftp, upload folder /home/firesftp/upload), PEM client key /etc/fire-sftp/firesftp.pem
# and a "[127.0.0.1]:PORT" entry in ~/.ssh/known_hosts of the user running this (NodeSftp checks
# host keys strictly). Run as root; idempotent: installs, creates and starts only what is missing.
set -euo pipefail
PORT=${SFTP_PORT:-2222}
DIR=/etc/fire-sftp
USR=firesftp
KNOWN=$HOME/.ssh/known_hosts

[ -x /usr/sbin/sshd ] || { apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q openssh-server; }
mkdir -p "$DIR/authorized_keys" /run/sshd "$(dirname "$KNOWN")"
chmod 755 "$DIR"
id "$USR" >/dev/null 2>&1 || useradd -m -s /bin/bash "$USR"
usermod -p '*' "$USR"   # no password, but not locked: key logins only
install -d -o "$USR" -g "$USR" "/home/$USR/upload"
[ -f "$DIR/ssh_host_ed25519_key" ] || ssh-keygen -q -t ed25519 -N '' -f "$DIR/ssh_host_ed25519_key"
[ -f "$DIR/firesftp.pem" ] || ssh-keygen -q -t rsa -b 3072 -m PEM -N '' -f "$DIR/firesftp.pem"
cp "$DIR/firesftp.pem.pub" "$DIR/authorized_keys/$USR"
cat > "$DIR/sshd_config" <<EOF
Port $PORT
ListenAddress 127.0.0.1
HostKey $DIR/ssh_host_ed25519_key
PidFile /run/fire-sftp-sshd.pid
AuthorizedKeysFile $DIR/authorized_keys/%u
PubkeyAuthentication yes
PasswordAuthentication no
KbdInteractiveAuthentication no
PermitRootLogin no
UsePAM no
AllowUsers $USR
Subsystem sftp internal-sftp
EOF
touch "$KNOWN"
ssh-keygen -q -R "[127.0.0.1]:$PORT" -f "$KNOWN" >/dev/null 2>&1 || true
echo "[127.0.0.1]:$PORT $(cut -d' ' -f1,2 "$DIR/ssh_host_ed25519_key.pub")" >> "$KNOWN"

if [ -f /run/fire-sftp-sshd.pid ] && kill -0 "$(cat /run/fire-sftp-sshd.pid)" 2>/dev/null; then
  kill -HUP "$(cat /run/fire-sftp-sshd.pid)"   # reload the config written above
else
  /usr/sbin/sshd -f "$DIR/sshd_config" -E "$DIR/sshd.log"
fi
for i in $(seq 20); do (exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null && { echo "sftp on 127.0.0.1:$PORT"; exit 0; }; sleep 0.5; done
echo "sshd did not start; see $DIR/sshd.log" >&2; exit 1
