/*
 * Listener that receives one MyBean object through onMyBean.
 */
package com.dorvinex.moves.api;

import com.dorvinex.cyraria.model.MyBean;

public interface MyBeanCallback {
    void onMyBean(MyBean myBean);
}
