package com.fenririx.panda.entity;

import java.io.Serializable;

/**
 * 标记型接口
 */

public interface StudyType extends Serializable {
}
