package com.renvetro.cam_coach_v1.platform.data;

parcelable DataBundle;
