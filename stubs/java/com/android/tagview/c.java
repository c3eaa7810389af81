// Stand-in for an obfuscated tag-view library interface that HomeActivity implements; nothing calls it.
package com.android.tagview;

public interface c {
}
