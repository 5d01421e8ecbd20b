#!/usr/bin/env bash
# The start: builds, starts the stand-ins the app talks to (stubs/), starts MainActivity under Robolectric
# (its host here) with native graphics, lets it settle and saves a screenshot of the first screen.
set -euo pipefail
cd "$(dirname "$0")"
java stubs/CloudStub.java 18081 & java stubs/AiStub.java 18082 &
java stubs/UpdateStub.java 18083 stubs/data/update & java stubs/NoticeStub.java 18084 stubs/data/notice/notice.json &
trap 'kill $(jobs -p) 2>/dev/null' EXIT
mvn -B -ntp -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dlezi.args="\
 -Dlezi.cloud.base=http://127.0.0.1:18081 -Dlezi.cloud.chat=http://127.0.0.1:18082/v1\
 -Dlezi.update.base=http://127.0.0.1:18083 -Dlezi.notice.base=http://127.0.0.1:18084\
 -Dlezi.shot=${1:-target/first-screen.png}"
