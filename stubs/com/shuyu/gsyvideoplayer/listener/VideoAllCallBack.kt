// Stand-in for GSYVideoPlayer's VideoAllCallBack: player event callbacks (none are sent here).
package com.shuyu.gsyvideoplayer.listener

interface VideoAllCallBack
