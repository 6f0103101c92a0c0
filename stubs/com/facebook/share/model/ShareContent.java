// Stand-in for the Facebook share SDK's ShareContent.
package com.facebook.share.model;

public abstract class ShareContent {
}
