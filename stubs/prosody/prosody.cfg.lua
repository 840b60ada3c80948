-- Prosody configuration for the chat tests and local runs (template filled in by start.sh): one
-- virtual host, 127.0.0.1, on loopback; plain password authentication without TLS (Smack 3.2.1
-- knows no SCRAM); roster, presence, messages and vCards (vcard_legacy answers every vCard
-- request with a vCard, also an empty one, and keeps the photo in PEP); the admin shell
-- (prosodyctl shell, on a socket in the data folder) lets tests drop a session.
data_path = "@DATA@"
pidfile = "@DATA@/prosody.pid"
-- tests and CI run as root; prosody would otherwise refuse to start
run_as_root = true
certificates = "@DATA@"
log = { info = "@DATA@/prosody.log" }

interfaces = { "127.0.0.1" }
c2s_ports = { @PORT@ }
s2s_ports = { }

modules_enabled = { "roster", "saslauth", "disco", "private", "pep", "vcard_legacy", "presence", "message", "iq", "ping", "offline", "admin_shell" }
modules_disabled = { "tls", "s2s", "http" }

authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
storage = "internal"

VirtualHost "127.0.0.1"
