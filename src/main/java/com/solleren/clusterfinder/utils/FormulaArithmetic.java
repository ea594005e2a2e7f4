package com.solleren.clusterfinder.utils;

public class FormulaArithmetic {
}
