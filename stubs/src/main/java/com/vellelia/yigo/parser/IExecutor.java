/* Stand-in for the host middleware's formula executor handed to functions. Not the host's code. */
package com.vellelia.yigo.parser;

public interface IExecutor {
}
