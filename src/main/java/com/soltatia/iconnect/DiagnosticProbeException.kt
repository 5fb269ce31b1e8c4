/*
 * An IOException that carries a short machine-readable failure code.
 */
package com.soltatia.iconnect

import java.io.IOException

class DiagnosticProbeException(
    val code: String,
) : IOException(code)
