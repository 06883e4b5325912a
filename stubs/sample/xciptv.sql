-- The sample account in the app's database "xciptv", as DatabaseHandler (version 1) keeps it:
-- its server is the stand-in IPTV server (stubs/iptv).
CREATE TABLE IF NOT EXISTS user (username TEXT, password TEXT, server TEXT);
INSERT INTO user VALUES ('sample', 'sample123', 'http://127.0.0.1:8090');
PRAGMA user_version = 1;
