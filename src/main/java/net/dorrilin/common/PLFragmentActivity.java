package net.dorrilin.common;

/**
 * Base activity of the screens that host fragments.
 */
public class PLFragmentActivity extends PLActivity {
}
