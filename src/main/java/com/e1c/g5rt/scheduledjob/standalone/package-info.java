/**
 * Parameters in this package are non-null by default unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.e1c.g5rt.scheduledjob.standalone;

import com.e1c.annotations.ParametersAreNonnullByDefault;
