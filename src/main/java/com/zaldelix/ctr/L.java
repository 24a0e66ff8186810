package com.zaldelix.ctr;

import com.zf.utils.ZLog;

/**
 * The game's log under its short name: the same levels as ZLog.
 */
public class L extends ZLog {
}
