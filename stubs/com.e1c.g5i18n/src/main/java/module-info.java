// Stand-in for the host platform's i18n module: message interfaces whose methods format the
// texts their annotations carry.
module com.e1c.g5i18n {
    exports com.e1c.g5.i18n;
}
