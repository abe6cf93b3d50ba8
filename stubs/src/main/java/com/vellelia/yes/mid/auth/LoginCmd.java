package com.vellelia.yes.mid.auth;

public class LoginCmd {
}
