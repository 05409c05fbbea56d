package com.mirafen.chart;

import com.mirafen.util.Matcher2;

/**
 * Shared constant instances; being interface fields they are static and final, so all implementers
 * see the same objects.
 */
public interface ChartStyleConstants extends Matcher2
{
   IdGenerator2 idGenA = new IdGenerator2();
   IdGenerator2 idGenB = new IdGenerator2();
   IdGenerator2 idGenC = new IdGenerator2();
   IdGenerator2 idGenD = new IdGenerator2();
   IdGenerator2 idGenE = new IdGenerator2();
   ChartOption OPTION_1 = new ChartOption((short)0x1);
   ChartOption OPTION_6 = new ChartOption((short)0x6);
   ChartOption OPTION_3 = new ChartOption((short)0x3);
   ChartOption OPTION_7 = new ChartOption((short)0x7);
   ChartOption OPTION_8 = new ChartOption((short)0x8);
   Expr EXPR_1 = new Expr();
   Expr EXPR_2 = new Expr();
   Expr EXPR_3 = new Expr();
   ChainedCell CHAIN_0 = new ChainedCell(0);
   ChainedCell CHAIN_15 = new ChainedCell(15);
   ChainedCell CHAIN_30 = new ChainedCell(30);
   ChainedCell CHAIN_45 = new ChainedCell(45);
}
