-- The XMPP server for the app's chat: Debian's prosody, one virtual host named by the "server"
-- setting (127.0.0.1), client connections on 127.0.0.1:5222, plain authentication without TLS
-- (Smack 3.2.1 offers PLAIN). stubs/xmpp/start-prosody starts it with this file.
local here = os.getenv("GALAXY_XMPP_DIR") or "/tmp/galaxy-xmpp"

run_as_root = true
pidfile = here .. "/prosody.pid"
data_path = here .. "/data"
log = { info = here .. "/prosody.log" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"

modules_enabled = { "roster", "saslauth", "disco", "presence", "message", "iq", "ping", "posix" }
modules_disabled = { "s2s" }

VirtualHost "127.0.0.1"
