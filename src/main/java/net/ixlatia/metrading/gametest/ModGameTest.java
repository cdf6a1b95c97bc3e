package net.ixlatia.metrading.gametest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 게임테스트 선언 표식. {@link GameTests}가 이를 스캔해 등록한다.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ModGameTest {
    /** 테스트 전체 시간 제한(틱). */
    int timeoutTicks();
}
